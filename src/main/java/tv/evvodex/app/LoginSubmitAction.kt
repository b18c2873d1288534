/*
 * Wraps loginScreenSubmit as a no-argument callback, passing the scope, the busy, code, err and
 * devices states and onDone unchanged on each call.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val err: MutableState<String>,
    private val devices: MutableState<List<Any>>,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        loginScreenSubmit(scope, busy, code, err, devices, onDone)
    }
}
