/*
 * Draws the "Add profile" tile inside a Box: a circular outlined add icon above a single-line
 * centred label. The focused flag switches the ring, the icon and the label together from the
 * muted theme colour to one fixed dark colour. All three therefore change at once when focus
 * reaches or leaves the tile.
 */
package tv.evvodex.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxScope.ProfilesFocusBoxContent(focused: Boolean) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The circle is larger on TV (78 dp) than elsewhere (62 dp). The clip and the border share
        // CircleShape, so the result is an empty ring around the icon.
        Box(
            Modifier.size(if (Env.tv) 78.dp else 62.dp)
                .clip(CircleShape)
                .border(2.dp, if (focused) Color(0xFF111122) else ThemeColors.muted, CircleShape),
            Alignment.Center,
        ) { Icon2(Ic.add, if (focused) Color(0xFF111122) else ThemeColors.muted, 30) }
        Spacer(Modifier.height(10.dp))
        // maxLines = 1 keeps the label on a single line inside narrow tiles.
        Txt("Add profile", 15.sp, if (focused) Color(0xFF111122) else ThemeColors.muted, FontWeight.SemiBold, maxLines = 1, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
    }
}
