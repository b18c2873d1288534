/*
 * Draws a single picker row inside a caller's Box and holds no state of its own, since cur and
 * focused are both passed in. When focused is true, the name and the check mark both take the
 * background colour instead of the text and ok colours. The name takes all leftover width through
 * weight(1f), which pushes the check to the right edge.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One playlist entry; the current playlist is shown in a heavier weight with a check mark.
@Composable
internal fun BoxScope.PlaylistPickerRow(
    sys: Sys,
    cur: Boolean,
    focused: Boolean,
) {
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(
            sys.name,
            14.sp,
            if (focused) ThemeColors.bg else ThemeColors.text,
            if (cur) FontWeight.SemiBold else FontWeight.Normal,
            Modifier.weight(1f),
            1,
        )
        if (cur) {
            Icon2(
                Ic.check,
                if (focused) ThemeColors.bg else ThemeColors.ok,
                16.dp,
            )
        }
    }
}
