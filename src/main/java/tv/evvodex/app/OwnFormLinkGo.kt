package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OwnFormLinkGo(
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
    /**
     * This is the same forwarding as OwnFormPassGo, and the bodies are identical, so changes to
     * submitOwn's parameters affect all of them.
     */
    override fun invoke() {
        submitOwn(scope, busy, oSrv, oUser, oPass, kind, oLink, err, onDone)
    }
}
