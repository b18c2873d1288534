/*
 * Builds the rows of a lazy list from search hits: invoking the object on a LazyListScope adds one
 * keyed, clickable row per hit, showing the channel's icon or initials, its name, an optional
 * reason line and a play icon. A click first runs close and then plays that channel against
 * Repo.channels. Only the row whose channel id equals the first hit's id is tied to firstFr, so a
 * caller can move focus there after composition.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage

/** Channel list rows; the top row carries the focus requester. */
internal class ChannelList(val list: List<Hit>, val firstFr: FocusRequester, val close: () -> Unit) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Channel ids serve as item keys, which the lazy list requires to be unique.
        lazyColumn.items(list, key = { it.c.id }) { h ->
                val c = h.c
                FocusBox(
                    Modifier.fillMaxWidth().let { if (c.id == list.firstOrNull()?.c?.id) it.focusRequester(firstFr) else it },
                    RoundedCornerShape(12.dp),
                    onClick = { close(); playChannel(Repo.channels, c) },
                ) { f ->
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A blank icon string falls back to initials drawn at the same 34 dp size.
                        if (!c.icon.isBlank()) AsyncImage(c.icon, null, Modifier.size(34.dp), contentScale = ContentScale.Fit)
                        else Initials(c.name, 34.dp)
                        Column(Modifier.weight(10f), horizontalAlignment = Alignment.Start) {
                            // The flag f from FocusBox switches name and reason colours.
                            Txt(c.name, 14.sp, if (f) ThemeColors.bg else ThemeColors.text, FontWeight.SemiBold, maxLines = 1)
                            if (!h.why.isBlank()) Txt(h.why, 11.sp, if (f) Color(0xFF444455) else ThemeColors.muted, maxLines = 1)
                        }
                        Icon2(Ic.play, if (f) ThemeColors.bg else ThemeColors.accent, 18.dp)
                    }
                }
        }
    }

}
