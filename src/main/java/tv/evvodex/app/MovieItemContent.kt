/*
 * Draws the poster for the movie at index i, passing its name, icon, rating and width pw to
 * Poster.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MovieItemContent(private val items: List<Vod>, private val pw: Dp) {
    @Composable
    operator fun invoke(p1: LazyItemScope?, i: Int) {
        val v = items[i]
        // Keyed on v, remember keeps one click action per movie.
        Poster(v.name, v.icon, v.rating, pw, onClick = remember(v) { OpenMovieAction(v) })
    }
}
