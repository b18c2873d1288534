/*
 * Lays out the inside of one episode row: the number, a title, an optional plot, an optional
 * duration and a RESUME tag. When focused, the number, title and duration switch to the background
 * color, and the plot switches to a fixed grey.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
internal fun VodDetailEpisodeInfo(focused: Boolean, e: Episode) {
    val accent = C.accent
    val bg = C.bg
    val text = C.text
    val muted = C.muted
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(e.num.toString(), 16.sp, if (focused) bg else muted, FontWeight.Bold, Modifier.width(34.dp))
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the number. For example, num 3 with the title "  " shows
            // "Episode 3".
            Txt(
                e.title.isBlank().let { blank ->
                    if (blank) "Episode ${e.num}" else e.title
                },
                14.sp,
                if (focused) bg else text,
                FontWeight.SemiBold,
                maxLines = 1
            )
            // The plot is drawn only when it isn't blank, and it is cut to two lines.
            if (!e.plot.isBlank()) Txt(
                e.plot,
                12.sp,
                if (focused) Color(0xFF444455) else muted,
                maxLines = 2
            )
        }
        // The duration appears only when it is positive. For example, 45 shows as "45 min".
        if (e.durationMin > 0) Txt(
            "${e.durationMin} min",
            12.sp,
            if (focused) bg else muted
        )
        // "ep_<id>" is the same key that VodDetailPlayAction passes as posKey. The tag shows once
        // a position above zero is stored under it.
        if (Store.pos("ep_${e.id}") > 0) {
            Spacer(Modifier.width(8.dp))
            Tag("RESUME", accent, bg)
        }
    }
}
