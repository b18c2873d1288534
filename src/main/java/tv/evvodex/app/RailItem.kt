/*
 * Holds one rail entry: label, icon, tab index, and an optional page or action.
 */
package tv.evvodex.app

import androidx.compose.ui.graphics.vector.ImageVector

internal class RailItem(
    val label: String,
    val icon: ImageVector,
    val tab: Int,
    val page: String? = null,
    val action: (() -> Unit)? = null,
)
