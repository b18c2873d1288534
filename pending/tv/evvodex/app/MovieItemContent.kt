package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember

internal class MovieItemContent(private val items: List<Vod>, private val pw: Float) : Function4<LazyItemScope?, Int, androidx.compose.runtime.Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope?, i: Int, p2: androidx.compose.runtime.Composer?, p3: Int) {
        val v = items[i]
        // remember(v) reuses one OpenMovieAction while the Vod is unchanged. It builds a new one
        // when v changes.
        Poster(v.name, v.icon, v.rating, pw, onClick = remember(v) { OpenMovieAction(v) })
    }
}
