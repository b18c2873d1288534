package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlayerHistChipItem(
    private val touchDelegate: MutableState<Int>,
    private val menuDelegate: MutableState<Boolean>,
    private val rDelegate: MutableState<PlayReq>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
      // The keyless remember keeps the first handler across recompositions. Replaced state objects
      // would not reach it.
      val onClick = remember { PlayerHistChipLeave(touchDelegate, menuDelegate, rDelegate) }
      HistChip(guide = true, onClick = onClick)
    }
}
