/*
 * Lays out one row of a poster grid inside a lazy list, with index picking the row's items from
 * chunk. Each poster gets a focus handler and a click handler. The focus handler stores the item
 * in hiDelegate and its flat grid position in focusIdxDelegate. The click handler opens the item
 * with ck.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// One grid row of posters; index selects the chunk shown in this row.
internal class VodPosterRow(
    private val chunk: List<List<Item>>,
    private val pw: Dp,
    private val showOn: Boolean,
    private val kind: String,
    private val cols: Int,
    private val hiDelegate: MutableState<Any?>,
    private val focusIdxDelegate: MutableState<Int>,
    private val ck: String,
) {
    @Composable
    fun invoke(items: LazyItemScope, index: Int) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            var col = 0
            // index must lie within chunk's bounds, or chunk[index] throws.
            for (element in chunk[index]) {
                // j is this poster's column within the row. The focus handler turns it into the
                // flat index row * cols + j, so row 2, column 3 with cols 5 gives 13.
                val j = col
                val it = element
                // Ratings.NONE (no badge) is passed whenever ratings are switched off.
                Poster(it.title, it.img, it.rating, pw, badge = if (showOn) Ratings.get(kind, it.id) else Ratings.NONE,
                    onFocus = VodSelectPosterFocus(it, index, cols, j, hiDelegate, focusIdxDelegate),
                    onClick = VodOpenPoster(it, ck))
                col++
            }
        }
    }
}
