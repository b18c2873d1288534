package tv.evvodex.app

import androidx.compose.animation.core.tween
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.focusRequester
import java.util.HashMap

// One history chip per item; the current and last chips are marked by comparing their ids.
class HistChipItem(
    private val items: List<Chan>,
    private val cur: Chan?,
    private val last: Chan?,
    private val chipFr: HashMap<Int, FocusRequester>,
    private val histFr: FocusRequester,
    private val touch: MutableState<Int>,
    private val r: MutableState<PlayReq>,
    private val chrome: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
    private val rmIdx: MutableState<Int>,
    private val rmAsk: MutableState<Chan?>
) {
    @Composable
    operator fun invoke(sc: LazyItemScope, i: Int) {
        val c = items[i]
        val isCur = cur != null && c.id == cur.id
        val isLast = last != null && c.id == last.id
        // each history chip owns its own focus requester; the first chip also takes the column's one
        val base = Modifier
        // Keyed by channel id, not index, so a chip keeps its requester when the list reorders;
        // two items with the same id would share one.
        val fr = chipFr.getOrPut(c.id) { FocusRequester() }
        // Only the chip at index 0 also carries histFr, so requesting histFr focuses whichever
        // chip is first.
        val mod = with(sc) { base.animateItem(fadeInSpec = null, placementSpec = tween(260), fadeOutSpec = null) }.focusRequester(fr).then(if (i == 0) base.focusRequester(histFr) else base)
        // The tap action captures cur, so without cur as a key it would keep acting on an earlier
        // current channel.
        val onTap = remember(c, cur) { PlayerTuneRecent(c, cur, touch, r, chrome, pinned) }   // remembered per (chan, cur)
        // The index is a key because the action captures it; a chip that moves to another position
        // gets a fresh action.
        val onLong = remember(i, c) { PlayerRemoveRecent(i, c, touch, rmIdx, rmAsk) }
        HistChip(modifier = mod, chan = c, now = isCur, isLast = isLast, onClick = onTap, onRemove = onLong)
    }
}
