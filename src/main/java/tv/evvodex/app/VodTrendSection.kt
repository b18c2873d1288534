/*
 * Draws the trending section inside a lazy list: a heading of "Trending Movies" or "Trending
 * Shows" with a muted "this week" tag, then a horizontally scrolling row. The row's content is a
 * VodTrendRowContent, which emits one entry per element of trendShown, keyed through
 * VodTrendItemsKey. Each index goes to a VodTrendItem together with the highlight state, ck and
 * missingDelegate.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

internal class VodTrendSection(
    private val movies: Boolean,
    private val trendShown: List<Trend>,
    private val hiDelegate: MutableState<Any?>,
    private val ck: String,
    private val missingDelegate: MutableState<Trend?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Column(Modifier.padding(top = 10.dp)) {
            Row(Modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt(if (movies) "Trending Movies" else "Trending Shows", 18.sp, AppColors.text, FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Txt("this week", 12.sp, AppColors.muted)
            }
            Spacer(Modifier.height(8.dp))
            // contentPadding keeps 18 dp at both scroll ends, matching the heading's 18 dp
            // horizontal inset, and the items sit 12 dp apart.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = VodTrendRowContent(trendShown, movies, hiDelegate, ck, missingDelegate)
            )
        }
    }
}
