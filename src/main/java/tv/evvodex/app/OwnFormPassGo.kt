/*
 * Turns submitOwn into a no-argument callback: the constructor captures the scope, the form's
 * state holders and onDone, and each call hands them all on.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OwnFormPassGo(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val oSrv: MutableState<String>,
    private val oUser: MutableState<String>,
    private val oPass: MutableState<String>,
    private val kind: MutableState<String>,
    private val oLink: MutableState<String>,
    private val err: MutableState<String>,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed, not their values, so nothing is snapshotted when this
        // object is built.
        submitOwn(scope, busy, oSrv, oUser, oPass, kind, oLink, err, onDone)
    }
}
