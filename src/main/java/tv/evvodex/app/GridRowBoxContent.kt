package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

/**
 * Draws one channel's guide row. Times are in seconds, and base is the left edge of a 150-minute
 * window (9000 seconds).
 */
class GridRowBoxContent(
    private val chan: Chan,
    private val tick: Int,
    private val cursorT: Long?,
    private val base: Long,
    private val showCursor: Boolean
) {

    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // the row spans 150 minutes of guide time
        val pxPerMin = maxWidth.value / 150
        // re-key on Epg.ver so the rows are rebuilt when the guide data changes.
        val progs = remember(tick, chan.id, Epg.ver) { gridProgs(chan) }
        // The selection follows cursorT when one is set, otherwise the current time.
        val now = Epg.now(); val cur = cursorT ?: now

        // a channel with no programmes shows a placeholder across the row: the event line when
        // the channel name parses as an event, else a "loading" or "no information" note.
        if (progs.isEmpty()) Box(Modifier.fillMaxSize().padding(2.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x0DFFFFFF)), contentAlignment = Alignment.CenterStart) {
            val ev = if (Events.serverTz.length >= 0) Events.parse(chan.name) else null
            if (ev != null) EvLine(ev, now, 13.sp, C.text, FontWeight.Medium, ev.title, showCursor, modifier = Modifier.padding(start = 8.dp))
            else Txt(if (Epg.loading) "  Loading guide…" else "  No programme information", 12.sp, C.muted)
        }
        // only render programmes that intersect the visible window, clipped to its edges.
        progs.filter { it.end > base && it.start < base + 9000 }.forEach { p ->
            val startMin = ((p.start - base) / 60f).coerceAtLeast(0f)
            // Both ends are clamped so blocks stay inside the row; a programme that began 30
            // minutes before base starts at 0.
            val endMin   = ((p.end - base) / 60f).coerceAtMost(150f)
            // End times are exclusive, so a programme ending exactly at now counts as past, not on
            // air.
            val isNow    = p.start <= now && p.end > now
            val past     = p.end <= now
            val sel      = showCursor && p.start <= cur && p.end > cur
            val w = (pxPerMin * startMin).dp
            // With a 600dp row (4dp per minute), a 30-minute programme is 120dp wide; very short
            // slots still get 2dp.
            val bw = ((endMin - startMin) * pxPerMin).coerceAtLeast(2f).dp
            // The background gives selected priority over on-air, and on-air over past.
            val blockMod = Modifier.offset(w).width(bw).fillMaxHeight().padding(1.5.dp).clip(RoundedCornerShape(8.dp))
                .background(when { sel -> Color.White; isNow -> Color(0x2AFFFFFF); past -> Color(0x0DFFFFFF); else -> Color(0x16FFFFFF) }).padding(horizontal = 8.dp)
            Box(blockMod, contentAlignment = Alignment.CenterStart) {
                Txt(
                    (if (past && canReplay(chan, p)) "↺ " else "") + p.title,
                    13.sp,
                    if (sel) C.bg else if (past) C.muted else C.text,
                    if (!isNow && !sel) FontWeight.Medium else FontWeight.SemiBold,
                    maxLines = 1, softWrap = false, marquee = sel)
            }
        }
        // an accent line marks the current moment inside the window.
        val nowFrac = (now - base) / 60f
        // The line appears only while now lies 0 to 150 minutes past base.
        if (nowFrac in 0f..150f) Box(Modifier.offset((pxPerMin * nowFrac).dp).width(2.dp).fillMaxHeight().background(C.accent))
    }
}
