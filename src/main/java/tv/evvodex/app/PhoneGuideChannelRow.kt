/*
 * Draws one guide row from values the caller has already looked up. The row shows a position
 * number, the channel logo or initials, and the name with a favourite star. The right side then
 * shows one of three things: the current programme with a progress bar and the next title, an
 * event parsed from the channel name, or a status line. Only the progress bar and the event line
 * read Epg.now, so the caller's recomposition tick keeps both moving.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

class PhoneGuideChannelRow(private val index: Int, private val chan: Chan, private val prog: Prog?, private val nextProg: Prog?) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            // The position is shown one-based, so index 0 displays as 1, in a fixed 28 dp column
            // so names line up.
            Txt((index + 1).toString(), 12.sp, ThemeColors.muted, null, Modifier.width(28.dp))
            // A non-blank icon URL is loaded into a 44 dp rounded tile; otherwise initials fill
            // the same size.
            if (chan.icon.isNotBlank()) {
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x14FFFFFF))) {
                    AsyncImage(chan.icon, null, Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
                }
            } else Initials(chan.name, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With fill false the name takes at most the remaining width, so a long name
                    // is cut to one line and the star stays visible.
                    Txt(chan.name, 15.sp, ThemeColors.text, FontWeight.SemiBold, Modifier.weight(1.0f, fill = false), 1)
                    if (Repo.isFav(chan.id)) {
                        Spacer(Modifier.width(6.dp))
                        Icon2(Ic.star, ThemeColors.warn, 14.dp)
                    }
                }
                if (prog != null) {
                    Txt(prog.title, 13.sp, ThemeColors.text, null, Modifier, 1)
                    // A 3 dp track is filled in proportion to airtime. For a programme from 1000
                    // to 4600 with now at 2800, the fraction is 1800 / 3600 = 0.5, so half is
                    // filled. Times before the start or after the end clamp to empty or full.
                    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(ThemeColors.panel2)) {
                        // Share of the current programme that has already aired
                        val fraction = ((Epg.now() - prog.start).toFloat() / (prog.end - prog.start)).coerceIn(0.0f, 1.0f)
                        Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(ThemeColors.grad))
                    }
                    // The next title is shown only when a current programme exists.
                    if (nextProg != null) Txt("Next · " + nextProg.title, 11.sp, ThemeColors.muted, null, Modifier, 1)
                } else {
                    val ev = if (Events.serverTz.length >= 0) Events.parse(chan.name) else null
                    // A parsed event shows its timing line and a title of up to two lines. Without
                    // one, the line reads loading or no information depending on Epg.loading.
                    if (ev != null) {
                        EvLine(ev, Epg.now(), 13.sp, ThemeColors.text, FontWeight.Medium)
                        Txt(ev.title, 12.sp, ThemeColors.muted, null, Modifier, 2, 15.sp)
                    } else Txt(if (Epg.loading) "Loading guide…" else "No programme information", 12.sp, ThemeColors.muted, null, Modifier, 1)
                }
            }
        }
    }
}
