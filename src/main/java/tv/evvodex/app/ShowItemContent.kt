/*
 * Draws the poster for the show at index i, passing its name, icon, rating and width pw to Poster.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ShowItemContent(private val items: List<Show>, private val pw: Dp) {
    @Composable
    operator fun invoke(p1: LazyItemScope?, i: Int) {
        val s = items[i]
        // Keyed on s, remember keeps one click action per show.
        Poster(s.name, s.icon, s.rating, pw, onClick = remember(s) { OpenShowAction(s) })
    }
}
