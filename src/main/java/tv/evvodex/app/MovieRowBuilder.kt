package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp

internal class MovieRowBuilder(private val movies: List<Vod>, private val pw: Dp) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // MovieKey is an object, so this check always chooses MovieItemKeyMapper. Keys are
        // therefore "m"+id.
        p1.items(movies.size, if (MovieKey !== null) MovieItemKeyMapper(MovieKey, movies) else null, MovieItemTypeMapper(NoMovieItemKey, movies), { i -> MovieItemContent(movies, pw)(this, i) })
    }
}
