package tv.evvodex.app

import androidx.compose.runtime.MutableState

/**
 * Parental-gated category lock/unlock for one list item. [secState] is the caller's
 * section state; [locked] is its current lock state. When the parental PIN isn't set
 * we open PIN setup (then lock once a PIN exists), otherwise the lock state is
 * toggled after PIN confirmation.
 */
internal class LockAction(private val cat: Cat, private val secState: MutableState<String>, private val locked: Boolean) : () -> Unit {
    override fun invoke() {
        // This call writes no preference itself; the lock change is handed over as a callback,
        // with [locked] captured now.
        if (!Parental.on) Parental.setup(SetPinAction(cat, secState)) else Parental.confirm(ToggleLockedAction(cat, locked, secState))
    }
}
