/*
 * Chip that selects category "my" and is highlighted while chosen; unlike VodAllChip, it leaves
 * the query alone.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VodMyListChip(catDelegate: MutableState<String>) {
    Chip("My list", catDelegate.value == "my", onClick = { catDelegate.value = "my" })
}
