/*
 * Launches in scope a POST to login/remove with the trimmed code and the device's ref. On success
 * it clears devices and err, then resubmits the login through loginScreenSubmit. An ApiErr puts
 * its message in err and skips the resubmit, while other exceptions are not caught here.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class LoginDeviceRemoveAction(
    private val scope: CoroutineScope,
    private val d: org.json.JSONObject,
    private val code: MutableState<String>,
    private val devices: MutableState<List<Any>>,
    private val err: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                Net.panel(
                    "login/remove",
                    "POST",
                    org.json.JSONObject()
                        .put("code", code.value.trim())
                        .put("ref", d.optInt("ref")),
                    false,
                )
                devices.value = emptyList()
                err.value = ""
                loginScreenSubmit(scope, busy, code, err, devices, onDone)
            } catch (e: ApiErr) {
                err.value = e.msg
            }
        }
    }
}
