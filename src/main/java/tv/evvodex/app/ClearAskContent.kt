/*
 * Lays out the clear-cache confirmation body inside the caller's column: a warning tile and title,
 * an explanation, then a row with two buttons. The confirm button runs ClearCacheAction and Cancel
 * runs ClearAskCancel, and both are shared singleton handlers.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Clear-cache confirm content: warning icon tile with title, explanation, then confirm and cancel buttons. */
@Composable
internal fun ColumnScope.ClearAskContent(focusRequester: FocusRequester) {
    Row(verticalAlignment = Alignment.Bottom) {
        // Tint, fill and border all come from C.warn, with alpha 0.15 for the fill and 0.35 for
        // the border.
        IconTile(Ic.trash, C.warn, C.warn.copy(alpha = 0.15f), 40.dp, edge = 12.dp, brd = C.warn.copy(alpha = 0.35f))
        Spacer(Modifier.width(12.dp))
        Txt("Clear cache?", 19.sp, C.text, FontWeight.Bold)
    }
    Spacer(Modifier.height(10.dp))
    // This text lists what is removed and kept; it should match what Repo.clearCache does.
    Txt("Saved channel lists, guide data, posters and downloaded updates are removed, then channels and the guide reload. You stay signed in and keep your favourites.", 12.sp, C.muted, lineHeight = 18.sp)
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only this button carries the caller's FocusRequester, so requesting it puts focus on
        // Clear cache and not on Cancel.
        Btn("Clear cache", ClearCacheAction, modifier = Modifier.focusRequester(focusRequester), icon = Ic.trash)
        Btn("Cancel", ClearAskCancel, primary = false)
    }
}
