/*
 * Parental PIN controls. The first button shows Lock or Unlock depending on Parental.unlocked()
 * when the screen is composed. The PIN is changed or removed only inside Parental.verify's
 * callback.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable

@Composable
fun GroupsLockSection() {
    if (Parental.unlocked()) {
        Btn("Lock now", onClick = { Parental.lockNow(); Nav.toast = "Locked" }, primary = false, icon = Ic.lock)
    } else {
        Btn("Unlock", onClick = UnlockNowAction, icon = Ic.lockOpen)
    }
    // Setup is nested inside verify, so the toast appears only if both callbacks run.
    Btn("Change PIN", onClick = { Parental.verify { Parental.setup { Nav.toast = "PIN changed" } } }, primary = false)
    Btn("Remove PIN", onClick = {
        Parental.verify { Parental.removePin(); Nav.toast = "PIN removed. Nothing is locked." }
    }, primary = false)
}
