/*
 * Renders the body of the layout chooser dialog. It shows a header with the device screen limit
 * and the stream total, one focusable tile per option in opts, an optional per-playlist stream
 * line and a note about sound. Each tile's availability and note text come from Multi.layNote,
 * except SINGLE, which is always usable and shows its own sub text. Clicks go through
 * LayoutPickerClick with onPick. Only the first tile is bound to first, so the caller can move
 * initial focus onto it.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MultiviewLayoutPickerContent(
    private val opts: List<Lay>,
    private val first: FocusRequester,
    private val onPick: (Lay) -> Unit
) {
    @Composable
    operator fun invoke(dlgCard: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Ic.grid, C.cyan, C.cyan.copy(alpha = .15f), 40.dp, 12.dp, C.cyan.copy(alpha = .35f))
            Spacer(Modifier.width(12.dp))
            Column {
                Txt("Multiview", 19.sp, C.text, FontWeight.Bold)
                val devMax = Multi.devMax
                val total = Multi.total()
                // A total of 1 gives "stream". A total of 0 or 2 gives "streams".
                val plural = if (Multi.total() == 1) "" else "s"
                Txt("This device can show up to $devMax screens · your playlists allow $total stream$plural at once", 11.sp, C.muted)
            }
        }
        Spacer(Modifier.height(14.dp))
        val fullWidth = Modifier.fillMaxWidth()
        Row(fullWidth, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            opts.forEachIndexed { i, lay ->
                val note = if (lay == Lay.SINGLE) { true to lay.sub } else Multi.layNote(lay)
                val ok = note.first
                val noteText = note.second
                // The fifth argument is true only for the layout already in use while Multi.on is
                // set. With multiview off, no tile gets it.
                FocusBox(
                    Modifier.weight(1f).then(if (i == 0) Modifier.focusRequester(first) else Modifier),
                    RoundedCornerShape(12.dp),
                    LayoutPickerClick(ok, onPick, lay, noteText),
                    null,
                    lay == Multi.lay && Multi.on,
                    C.panel2
                ) { focused -> LayoutPickerItemContent(ok, lay, noteText, focused) }
            }
        }
        val sources = Repo.liveSources()
        // With zero or one live source, the per-playlist line is left out.
        if (sources.size > 1) {
            Spacer(Modifier.height(12.dp))
            Txt("Streams per playlist: " + sources.joinToString("  ·  ", transform = LayoutPickerSourceLabel), 11.sp, C.muted)
        }
        Spacer(Modifier.height(10.dp))
        Txt("Only the highlighted screen plays sound.", 11.sp, C.muted)
    }
}
