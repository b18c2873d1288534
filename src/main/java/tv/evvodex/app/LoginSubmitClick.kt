/*
 * Wraps the sign-in button's click as a function object that passes the screen's state holders,
 * unchanged, to loginScreenSubmit.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val err: MutableState<String>,
    private val devices: MutableState<List<Any>>,
    private val onDone: () -> Unit,
) : () -> Unit {
    /**
     * Same as LoginSubmitAction: it forwards the same state holders to loginScreenSubmit.
     */
    override fun invoke() {
        loginScreenSubmit(scope, busy, code, err, devices, onDone)
    }
}
