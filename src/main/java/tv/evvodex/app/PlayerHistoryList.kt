package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class PlayerHistoryList(
    recent: List<Chan>,
    touch: MutableState<Int>,
    fr: FocusRequester,
) {
    private val recent: List<Chan> = recent

    private val touch: MutableState<Int> = touch

    private val fr: FocusRequester = fr

    /**
     * With an empty list, this item renders nothing but still takes its slot.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
      // Only offered while there is history to clear
      if (recent.isNotEmpty()) {
        // Only item is a key, so a new touch or fr alone keeps the old handler.
        val onClick = remember(item) { PlayerClearHistory(item, touch, fr) }
        HistChip(clear = true, onClick = onClick)
      }
    }
}
