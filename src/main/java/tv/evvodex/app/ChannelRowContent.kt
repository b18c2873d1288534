package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search result row for a live channel: logo, name and the current programme or category.
internal class ChannelRowContent(private val chan: Chan) {
    /**
     * focused is the focus flag. When it is true, both lines switch to C.bg. Otherwise the name uses
     * C.text and the subtitle uses C.muted.
     */
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        val c = chan

        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ChanLogo(c, 38.dp)

            Column(Modifier.padding(start = 12.dp), horizontalAlignment = Alignment.Start) {
                Txt(c.name, 14.sp, if (focused) C.bg else C.text, FontWeight.SemiBold, maxLines = 1)
                // Current programme title, else the name of the channel's category
                val sub = Epg.current(c.ek)?.title
                    ?: Repo.liveCats.find { it.id == c.cat }?.name ?: ""
                // sub falls back to an empty string when there is no current programme and no
                // matching category, so Txt never receives null.
                Txt(sub, 11.sp, if (focused) C.bg else C.muted, maxLines = 1)
            }
        }
    }
}
