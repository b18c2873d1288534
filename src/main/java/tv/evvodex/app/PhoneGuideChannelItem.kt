/*
 * Composes one channel entry in the phone guide. It starts a short-guide fetch for the channel and
 * looks up the current and next programmes by chan.ek. It then wraps PhoneGuideChannelRow in a
 * FocusBox that carries the play and favourite-toggle actions.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class PhoneGuideChannelItem(private val items: List<Chan>, private val tick: MutableState<Int>, private val zapList: List<Chan>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chan = items[index]
        // The effect is also keyed on Epg.loading, so a fetch skipped during a full load restarts
        // once loading ends. Scrolling the item out of composition cancels the pending 400 delay,
        // so rows that are only scrolled past never fetch.
        LaunchedEffect(chan.id, Epg.loading) { phoneGuideLoadChannel(chan) }
        // Read so the item recomposes on every tick
        tick.value
        val prog = Epg.current(chan.ek)
        val next = Epg.next(chan.ek)
        val row = PhoneGuideChannelRow(index, chan, prog, next)
        // The row is tinted when its id matches Nav.liveId. The favourite toggle is remembered per
        // channel, while the play action is rebuilt on each recomposition from zapList.
        FocusBox(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(0.dp),
            PhoneGuidePlay(zapList, chan),
            remember(chan) { PhoneGuideToggleFav(chan) },
            bg = if (Nav.liveId == chan.id) Color(0x1A7C5CFF) else Color.Transparent,
            scale = false
        ) { focused -> row(this, focused) }
    }
}
