/*
 * Draws one category row: a rounded check square and then the category name, coloured by whether
 * the category is on and whether the row is selected.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CatRow(private val on: Boolean, private val cat: Cat) {
    @Composable
    operator fun invoke(focusBoxScope: BoxScope, selected: Boolean) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 22dp square is filled with the ok colour when on, otherwise with a faint
            // translucent white.
            Box(
                Modifier.size(22.dp).clip(RoundedCornerShape(6.dp)).background(if (on) ThemeColors.ok else Color(0x22FFFFFF)),
                contentAlignment = Alignment.Center
            ) {
                if (on) Icon2(Ic.check, Color.Black, size = 16)
            }
            Spacer(Modifier.width(12.dp))
            // Selection takes priority, so a selected row always gets near-black text; otherwise
            // on rows use the text colour and off rows the muted one. Weight 1f lets the name fill
            // the width left after the square and spacer.
            Txt(cat.name, size = 14.sp, color = if (selected) Color(0xFF111122) else if (on) ThemeColors.text else ThemeColors.muted, FontWeight.Medium, Modifier.weight(1f), 1)
        }
    }
}
