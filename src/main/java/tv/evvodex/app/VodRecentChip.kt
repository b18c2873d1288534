/*
 * Chip that selects category "recent" and is highlighted while chosen; the search query is left
 * unchanged.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VodRecentChip(catDelegate: MutableState<String>) {
    Chip("Recent", catDelegate.value == "recent", onClick = { catDelegate.value = "recent" })
}
