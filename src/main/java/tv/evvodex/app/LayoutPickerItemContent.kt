/*
 * Draws one layout-picker tile as a centered column with a LayMini preview, the bold label and a
 * note of up to three lines. The ok and focused flags change only alpha and colors, and the tile
 * handles no clicks itself.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Layout tile: preview, label and note; dimmed when the layout isn't available, the note then in the warning color. */
@Composable
internal fun LayoutPickerItemContent(ok: Boolean, lay: Lay, note: String, focused: Boolean) {
    // An alpha of 0.45 fades the whole tile, preview and text alike, when ok is false.
    Column(Modifier.padding(8.dp).alpha(if (ok) 1f else 0.45f), horizontalAlignment = Alignment.CenterHorizontally) {
        LayMini(lay, focused)
        Spacer(Modifier.height(6.dp))
        Txt(lay.label, 13.sp, if (focused) Color(0xFF111122) else ThemeColors.text, FontWeight.Bold, maxLines = 1)
        // Focus is checked first, so a focused unavailable tile shows its note in the dark gray
        // rather than the warning color.
        Txt(
            note,
            10.sp,
            if (focused) Color(0xFF555566) else if (!ok) ThemeColors.warn else ThemeColors.muted,
            maxLines = 3,
            lineHeight = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
