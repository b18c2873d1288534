/*
 * Lays out the exit confirmation body in the caller's column: a title built from Cfg.name, an
 * explanation, and Stay and Exit buttons. Stay only resets Nav.exitAsk, while Exit resets it and
 * then runs the caller's onExit.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Exit-confirm content. */
@Composable
internal fun ColumnScope.ExitAskContent(stay: FocusRequester, onExit: () -> Unit) {
    Txt("Exit ${Cfg.name}?", 19.sp, C.text, FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Txt("Exit closes the app completely and stops playback. Press Back again to stay.", 12.sp, C.muted, lineHeight = 18.sp)
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The stay requester sits on this button, so a caller that requests it focuses Stay rather
        // than Exit.
        Btn("Stay", ExitAskStay, modifier = Modifier.focusRequester(stay))
        // Each composition builds a new ExitAskExit that wraps onExit.
        Btn("Exit", ExitAskExit(onExit), primary = false)
    }
}
