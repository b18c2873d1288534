/*
 * Draws the "All movies" or "All shows" chip, highlighted while the category is "all"; clicking it
 * selects "all" and also empties the search query.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun VodAllChip(
    movies: Boolean,
    catDelegate: MutableState<String>,
    qDelegate: MutableState<String>
) {
    Chip(
        if (movies) "All movies" else "All shows",
        catDelegate.value == "all",
        onClick = { catDelegate.value = "all"; qDelegate.value = "" })
}
