/*
 * Draws a horizontal row of two secondary buttons, "Back up now" and "Restore", both built from
 * the same coroutine scope and page message state.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PremiumPageBackupButtons(
    scope: CoroutineScope,
    msg: MutableState<String>
) {
    // Row holding the two buttons, spaced 8 apart
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label reads "Working…" whenever Sync.busy is true as the row is composed, and "Back
        // up now" otherwise.
        Btn(
            if (Sync.busy) "Working…" else "Back up now",
            { PremiumSyncAction(scope, msg) }, primary = false
        )
        Btn(
            "Restore", {
                PremiumRestoreAction(
                    scope,
                    msg
                )
            }, primary = false
        )
    }
}
