/*
 * Fills a lazy list in a fixed order. A hero item comes first, only off TV and only when heroData
 * exists. Then come the trend section when trends exist and the query is blank, the category
 * header, an empty-row placeholder when nothing is shown, a request button while searching with
 * the "requests" feature on, and finally the shown items grouped into rows of cols posters.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

internal class VodContentLazyBlock(private val trendShown: List<Trend>, private val shown: List<Item>, private val cols: Int, private val heroData: HeroData?, private val q: MutableState<String>, private val movies: Boolean, private val hi: MutableState<Any?>, private val ck: String, private val missing: MutableState<Trend?>, private val cats: List<Cat>, private val cat: MutableState<String>, private val pw: Dp, private val showOn: Boolean, private val kind: String, private val focusIdx: MutableState<Int>) : (LazyListScope) -> Unit {
    override fun invoke(l: LazyListScope) {
        if (!Env.tv && heroData != null) {
            l.item { with(VodHeroItem(heroData)) { invoke() } }
        }
        if (!trendShown.isEmpty() && q.value.isBlank()) {
            l.item { VodTrendSection(movies, trendShown, hi, ck, missing).invoke(this) }
        }
        l.item { VodCatHeader(cats, movies, shown, cat, q).invoke(this) }
        if (shown.isEmpty()) {
            l.item(content = VodComposables.emptyRow)
        }
        if (!q.value.isBlank() && Repo.feature("requests")) {
            l.item { VodRequestButton(shown, q, missing).invoke(this) }
        }
        // chunked needs cols of at least 1 and throws otherwise. For example, 7 items with cols 3
        // give rows of 3, 3 and 1, so items(3) is called.
        val rows = shown.chunked(cols)
        l.items(rows.size) { VodPosterRow(rows, pw, showOn, kind, cols, hi, focusIdx, ck).invoke(this, it) }
    }
}
