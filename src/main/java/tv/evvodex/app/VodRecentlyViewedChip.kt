/*
 * Chip labelled Recently Viewed that selects category "hist" and is highlighted while chosen; the
 * query stays unchanged.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VodRecentlyViewedChip(catDelegate: MutableState<String>) {
    Chip("Recently Viewed", catDelegate.value == "hist", onClick = { catDelegate.value = "hist" })
}
