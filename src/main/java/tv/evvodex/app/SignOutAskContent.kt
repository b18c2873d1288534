/*
 * Lays out the body of the sign-out confirmation: a header row with a tinted icon and the title,
 * then an explanation paragraph, then a button row where one button closes the prompt and the
 * other calls onSignOut.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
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

@Composable
fun SignOutAskContent(fr: FocusRequester, onSignOut: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The background and border reuse the same bad colour at 0.15 and 0.35 alpha, so the tile
        // stays in one hue.
        IconTile(
            Ic.logout, ThemeColors.bad, ThemeColors.bad.copy(alpha = 0.15f),
            40, 12.dp, ThemeColors.bad.copy(alpha = 0.35f),
        )
        Spacer(Modifier.width(12.dp))
        // The title reads the app name from Cfg each time this composes.
        Txt("Sign out of ${Cfg.name}?", 19.sp, ThemeColors.text, FontWeight.ExtraBold)
    }
    // Vertical gaps of 10 dp, then 18 dp, separate the header, the explanation and the button row.
    Spacer(Modifier.height(10.dp))
    Txt("This device will be signed out of your account. You can sign back in at any time, and your favourites on the account stay saved.", 12.sp, ThemeColors.muted, lineHeight = 18.sp)
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The first button holds the dialog's focus requester.
        Btn("Stay signed in", onClick = CloseSignOutAskAction, modifier = Modifier.focusRequester(fr))
        // Only this button calls onSignOut; the other one only closes the prompt.
        Btn("Sign out", onClick = { onSignOut() }, primary = false, leading = Ic.logout)
    }
}
