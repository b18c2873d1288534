/*
 * Adds one lazy item per movie, keyed by MovieKey and given a null content type, and draws each
 * through MovieItemContent.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp

internal class MovieRowBuilder(private val movies: List<Vod>, private val pw: Dp) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        p1.items(movies.size, MovieItemKeyMapper(MovieKey, movies), MovieItemTypeMapper(NoMovieItemType, movies), { i -> MovieItemContent(movies, pw)(this, i) })
    }
}
