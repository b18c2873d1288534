/*
 * Renders the channel picker's list body; the class is itself a function on LazyListScope, so it
 * can be passed straight to a lazy list as its content. Each channel becomes a full-width
 * focusable row. Clicking a row hands the channel, the Xtream source, the slot, the source list
 * and the close callback to channelPickerPick. The tab and source values come from shared
 * MutableState.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** List body of the channel picker: one focusable row per channel, keyed by tab, source, position and id. */
internal class ChannelPickerList(
    private val items: List<Chan>,
    private val tab: MutableState<Int>,
    private val src: MutableState<Int>,
    private val x: Xtream,
    private val slot: Int,
    private val srcs: List<Pair<String, Xtream>>,
    private val onClose: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazy: LazyListScope) {
        // Keys must be unique within a lazy list, and the id alone would collide if two entries
        // shared one, so the index is added. Tab and source make each row's key change after a
        // switch. For example, tab 1, source 0, position 3 and id 42 give "1-0-3-42".
        lazy.itemsIndexed(
            items,
            key = { i, c -> "${tab.value}-${src.value}-$i-${c.id}" },
        ) { _, chan ->
            FocusBox(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                shape = RoundedCornerShape(10.dp),
                onClick = { channelPickerPick(x, slot, srcs, onClose, chan) },
                focusColor = Color.White,
                scaleOnFocus = false,
            ) { focused -> ChannelPickerItemContent(chan, focused) }
        }
    }
}

// Row content: logo, then name and the current programme; dark text while focused.
@Composable
private fun ChannelPickerItemContent(chan: Chan, focused: Boolean) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        ChanLogo(chan, 34.dp)
        Spacer(Modifier.width(10.dp))
        Column {
            // These dark colors contrast with the white focusColor given to FocusBox above.
            Txt(chan.name, 14.sp, if (focused) Color(0xFF111122) else ThemeColors.text, FontWeight.Bold, maxLines = 1)
            // Epg.current may return null, and the row then shows only the name.
            val prog = Epg.current(chan.ek)
            if (prog != null) Txt(prog.title, 11.sp, if (focused) Color(0xFF555566) else ThemeColors.muted, maxLines = 1)
        }
    }
}
