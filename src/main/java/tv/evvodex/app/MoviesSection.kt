/*
 * Draws a MOVIES heading over a horizontal lazy row of movie posters spaced 10 dp apart.
 * MovieRowBuilder supplies one item per movie, and each poster is pw wide.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MoviesSection(private val movies: List<Vod>, private val pw: Dp) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        Column {
            // The padding is start, top, end, bottom, so the heading gets 14 dp above, 6 dp below
            // and none at the sides.
            Txt("MOVIES", 11.sp, C.muted, FontWeight.Bold, Modifier.padding(0.dp, 14.dp, 0.dp, 6.dp))

            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MovieRowBuilder(movies, pw).invoke(this)
            }
        }
    }
}
