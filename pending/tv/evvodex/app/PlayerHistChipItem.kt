package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PlayerHistChipItem(
    private val touchDelegate: MutableState<Int>,
    private val menuDelegate: MutableState<Boolean>,
    private val rDelegate: MutableState<Int>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
      // The keyless remember keeps the first handler across recompositions. Replaced state objects
      // would not reach it.
      val onClick = remember { PlayerHistChipLeave(touchDelegate, menuDelegate, rDelegate) }
      HistChip(back = true, onClick = onClick)
    }
}
