package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember

internal class ShowItemContent(private val items: List<Show>, private val pw: Float) : Function4<LazyItemScope?, Int, androidx.compose.runtime.Composer?, Int, Unit> {
    override fun invoke(p1: LazyItemScope?, i: Int, p2: androidx.compose.runtime.Composer?, p3: Int) {
        val s = items[i]
        // remember(s) reuses one OpenShowAction while the Show is unchanged. It builds a new one
        // when s changes.
        Poster(s.name, s.icon, s.rating, pw, onClick = remember(s) { OpenShowAction(s) })
    }
}
