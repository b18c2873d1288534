package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Content of the trending LazyRow: one entry per trend, keyed per item.
internal class VodTrendRowContent(
    private val trendShown: List<Trend>,
    private val movies: Boolean,
    private val hiDelegate: MutableState<Any?>,
    private val ck: String,
    private val missingDelegate: MutableState<Trend?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        with(lazyRow) {
            val list = trendShown
            // Each trend is keyed by its rank (TrendRankKey) so the row keeps item state across
            // reorders. Keys must be unique within the list.
            items(list.size, key = VodTrendItemsKey(TrendRankKey, list)) { index ->
                with(VodTrendItem(list, movies, hiDelegate, ck, missingDelegate)) { invoke(index) }
            }
        }
    }
}
