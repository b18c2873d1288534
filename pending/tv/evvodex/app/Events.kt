package tv.evvodex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@Composable
fun EvLine(e: Events.Ev, nowSec: Long, size: TextUnit, color: Color, weight: FontWeight, tail: String = "", marquee: Boolean = false, max: Int = 1, modifier: Modifier = Modifier) {
    // Only state 1 gets the ON NOW prefix; every other state shows the plain line.
    val onNow = Events.state(e, nowSec) == 1
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (onNow) { Txt("ON NOW", size, ThemeColors.ok, FontWeight.Bold, maxLines = 1, ellipsis = false); Txt("  \u00b7  ", size, color, weight, maxLines = 1, ellipsis = false) }
        // Non-filling weight lets this text shrink while the prefix keeps its full width; ellipsis
        // is off during marquee so scrolling shows everything.
        Txt(Events.line(e, nowSec) + if (tail.isNotBlank()) "  \u00b7  $tail" else "", size, color, weight, Modifier.weight(1f, fill = false), maxLines = max, ellipsis = !marquee, marquee = marquee)
    }
}
