/*
 * Connects to profile p through Vpn.connect, doing nothing when no Activity is held.
 */
package tv.evvodex.app

import android.app.Activity

internal class VpnConnectAction(private val act: Activity?, private val p: VpnProfile) : Function0<Unit> {
    override operator fun invoke() {
        act?.let { Vpn.connect(it, p) }
    }
}
