/*
 * Draws the heading row of a category list: a bold title from catTitle, then a muted note. The
 * category and query come from shared MutableState holders that are read during composition, so
 * changing either one redraws the row.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

internal class VodCatHeader(
    private val cats: List<Cat>,
    private val movies: Boolean,
    private val shown: List<Item>,
    private val catDelegate: MutableState<String>,
    private val queryDelegate: MutableState<String>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Row(
            Modifier.padding(start = 18.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Txt(
                catTitle(catDelegate.value, cats, queryDelegate.value, movies),
                18.sp,
                AppColors.text,
                FontWeight.Bold
            )
            Spacer(Modifier.width(8.dp))
            // For "recent" with a blank query, the playlist note replaces the count. Otherwise a
            // count shows only when shown is non-empty: 1 gives "1 title" and 3 gives "3 titles".
            // When shown is empty, nothing follows the spacer.
            if (catDelegate.value == "recent" && queryDelegate.value.isBlank()) {
                Txt("from your playlist", 12.sp, AppColors.muted)
            } else if (shown.isNotEmpty()) {
                Txt(
                    "${shown.size}" + if (shown.size == 1) " title" else " titles",
                    12.sp, AppColors.muted
                )
            }
        }
    }
}
