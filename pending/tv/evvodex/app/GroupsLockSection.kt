package tv.evvodex.app

import androidx.compose.runtime.Composable

@Composable
fun GroupsLockSection() {
    // Exactly one of lock or unlock shows, matching the current state.
    if (Parental.unlocked()) {
        Btn("Lock now", onClick = { Parental.lockNow(); Nav.setToast("Locked") }, primary = false, icon = Ic.lock)
    } else {
        Btn("Unlock", onClick = { Parental.unlockNow() }, icon = Ic.lockOpen)
    }
    // The toast sits in the innermost callback, reached only through verify then setup.
    Btn("Change PIN", onClick = { Parental.verify { Parental.setup { Nav.setToast("PIN changed") } } }, primary = false)
    Btn("Remove PIN", onClick = {
        Parental.verify { Parental.removePin(); Nav.setToast("PIN removed. Nothing is locked.") }
    }, primary = false)
}
