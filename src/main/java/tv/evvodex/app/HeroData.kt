/*
 * Display fields, badge colour, library flag and open callback, where equality includes the
 * lambda.
 */
package tv.evvodex.app

import androidx.compose.ui.graphics.Color

data class HeroData(
    val key: String,
    val title: String,
    val meta: String,
    val plot: String,
    val image: String,
    val badge: String,
    val badgeFg: Color,
    val inLib: Boolean,
    val open: () -> Unit
)
