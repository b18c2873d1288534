/*
 * Lazy-list item showing a guide-mode HistChip whose click runs PlayerHistChipLeave over these
 * states.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlayerHistChipItem(
    private val touch: MutableState<Int>,
    private val menu: MutableState<Boolean>,
    private val r: MutableState<PlayReq>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
      // With no keys, the first handler is kept while composed.
      val onClick = remember { PlayerHistChipLeave(touch, menu, r) }
      HistChip(guide = true, onClick = onClick)
    }
}
