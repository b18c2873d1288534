/*
 * Settings card with a warning text that explains what removing all profiles deletes, followed by
 * a button to start it.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.ProfilesRemoveCard() {
    Txt(
        "Deletes every profile except the main one, together with their favourites, history " +
            "and settings, on every device signed in to this account. Signing out never removes profiles.",
        12.sp,
        ThemeColors.muted,
        lineHeight = 17.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The button deletes nothing itself. It only sets Profiles.removeAllAsk to true.
    Btn("Remove all profiles", { Profiles.removeAllAsk = true }, icon = Ic.trash)
}
