package tv.evvodex.app

import F.h0_2
import N.b_2
import app.ui.layout.Q_2
import v.t_2
import kotlin.jvm.internal.Lambda

/**
 * Adds lazy-list items in a fixed order: hero (not on TV), trend row, categories, empty
 * placeholder, requests, then the grid.
 */
internal class VodContentLazyBlock(private val trendShown: List<Trend>, private val shown: List<Item>, private val cols: Int, private val heroData: HeroData?, private val q: h0_2<Any?>, private val movies: Boolean, private val hi: h0_2<Any?>, private val ck: String, private val missing: h0_2<Any?>, private val cats: List<Cat>, private val cat: h0_2<Any?>, private val pw: Float, private val showOn: Boolean, private val kind: String, private val focusIdx: h0_2<Any?>) : Lambda<Unit>(1), Function1<t_2, Unit> {
    override fun invoke(l: t_2) {
        if (!Env.tv) {
            Q_2.a(l, null, b_2(-1604974619, HeroItemBlock(heroData), true), 3)
        }
        // The trend row shows only while the query is blank. The requests block below needs a
        // non-blank query, so the two never appear together.
        if (!trendShown.isEmpty() && vodScreenLambda16(q).isBlank()) {
            Q_2.a(l, null, b_2(1675161806, TrendRowBlock(movies, trendShown, hi, ck, missing), true), 3)
        }
        Q_2.a(l, null, b_2(-521428640, CategoryBlock(cats, movies, shown, cat, q), true), 3)
        if (shown.isEmpty()) {
            Q_2.a(l, null, ComposableSingletonsVodKt.lambda1, 3)
        }
        if (!vodScreenLambda16(q).isBlank() && Repo.feature("requests")) {
            Q_2.a(l, null, b_2(1571865612, RequestsBlock(shown, q, missing), true), 3)
        }
        // chunked makes the last row shorter when needed, e.g. 10 items with cols 4 give rows of
        // 4, 4 and 2. A cols value of zero or less throws.
        val rows = shown.chunked(cols)
        Q_2.b(l, rows.size, b_2(1113062327, GridBlock(rows, pw, showOn, kind, cols, hi, focusIdx, ck), true))
    }
}
