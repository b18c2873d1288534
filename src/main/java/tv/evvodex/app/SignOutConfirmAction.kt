/*
 * Clears the sign-out flag at once, then on the main dispatcher posts logout, empties the notice
 * inbox and calls onSignOut, even if logout throws.
 */
package tv.evvodex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SignOutConfirmAction(val onSignOut: Function0<Unit>) : Function0<Unit> {
    override fun invoke() { Nav.signOutAsk = false
        CoroutineScope(Dispatchers.Main).launch {
            try { Net.panel("logout", "POST") } catch (e: Exception) { } // server session end, best-effort
            Notices.inbox.clear()
            onSignOut()
        } }
}
