/*
 * Lays out the last-channel prompt body in the caller's column, with both the body text and the
 * confirm action depending on whether chan is null. Confirm passes chan to LastChannelAskJump,
 * which plays it, or with null sets Nav.focusWant and increments Nav.focusLive. Cancel only resets
 * Nav.lastAsk.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Last-channel prompt content: jumps back to the given channel, or focuses the live shelf when none is known. */
@Composable
internal fun ColumnScope.LastChannelAskContent(chan: Chan?, focusRequester: FocusRequester) {
    Row(verticalAlignment = Alignment.Bottom) {
        // The tile is tinted from C.ok, with alpha 0.15 for the fill and 0.35 for the border.
        IconTile(Ic.back, C.ok, C.ok.copy(alpha = 0.15f), 40.dp, edge = 12.dp, brd = C.ok.copy(alpha = 0.35f))
        Spacer(Modifier.width(12.dp))
        // weight(1f) measures the title against the width left after the tile and spacer.
        Txt("Return to your last channel?", 19.sp, C.text, FontWeight.Bold, Modifier.weight(1f))
    }
    Spacer(Modifier.height(10.dp))
    // A null chan falls back to generic wording instead of a channel name.
    Txt(if (chan != null) "Jump straight back to ${chan.name}." else "Jump straight back to the channel you were watching.", 13.sp, C.muted, lineHeight = 19.sp)
    Spacer(Modifier.height(18.dp))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Both buttons fill the column width, and only confirm takes the caller's focus requester.
        BtnGo("Confirm Return to Last Channel", LastChannelAskJump(chan), modifier = Modifier.fillMaxWidth().focusRequester(focusRequester), leadingIcon = Ic.check)
        BtnNo("Cancel", LastChannelAskCancel, modifier = Modifier.fillMaxWidth())
    }
}
