/*
 * Shows the PIN pad that guards switching to profile p. It shares Profiles.fails and
 * Profiles.lockUntil with the lockout pad, so misses add up across both. A correct PIN closes the
 * pad and the picker, selects p, and then runs then.
 */
package tv.evvodex.app

import android.os.SystemClock
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PinDialogContent(
    private val p: Profile,
    private val errDelegate: MutableState<String>,
    private val then: () -> Unit,
) {
    @Composable
    operator fun invoke(modal: BoxScope) {
        PinPad(
            title = "Switch to " + p.name + "?",
            sub = "Enter the PIN to continue.",
            error = errDelegate.value,
            onPin = {
                val now = SystemClock.elapsedRealtime()
                // After 5 wrong tries, entry is locked for 60 seconds
                if (Profiles.lockUntil > now) errDelegate.value =
                    "Too many tries. Wait ${((Profiles.lockUntil - now) / 1000).toInt() + 1}s."
                else if (Parental.check(it)) {
                    // pinFor and picking are cleared before select and then, so the callback runs
                    // with both dialogs already closed.
                    Profiles.fails = 0
                    Profiles.pinFor = null
                    Profiles.picking = false
                    Profiles.select(p.id)
                    then()
                } else {
                    // Tries count down: with fails at 3 the message reads "2 tries left." The
                    // fifth miss resets fails and locks entry for 60 seconds.
                    Profiles.fails++
                    if (Profiles.fails >= 5) {
                        Profiles.fails = 0
                        Profiles.lockUntil = now + 60_000
                        errDelegate.value = "Too many tries. Wait 60s."
                    } else errDelegate.value = "Wrong PIN. ${5 - Profiles.fails} tries left."
                }
            },
            onCancel = PinDialogCancelAction,
        )
    }
}
