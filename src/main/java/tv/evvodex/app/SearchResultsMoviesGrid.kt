/*
 * Draws one row of the movie search-results grid. The movie list is split into chunks of `cols`
 * movies, and the i-th chunk becomes a row of posters, each opening its movie when clicked.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

class SearchResultsMoviesGrid(private val movies: List<Vod>, private val cols: Int, private val pw: Dp) {
    @Composable
    operator fun invoke(item: LazyItemScope, i: Int) {
        // One grid row: the i-th chunk of `cols` movies.
        val rowItems = movies.chunked(cols)
        // `cols` must be positive, or `chunked` throws. The index must be below the chunk count: 7
        // movies with `cols` 3 give chunks of 3, 3 and 1, so `i` runs 0 to 2 and the last row
        // shows one poster.
        val rowItem = rowItems[i]
        Row(
            modifier = Modifier.padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each poster's opener is remembered with its movie as the key.
            rowItem.forEach { vod ->
                val onClick = remember(vod) { MovieOpener(vod) }
                Poster(vod.name, vod.icon, vod.rating, pw, onClick = onClick)
            }
        }
    }
}
