/*
 * Stores typed kind text unchanged and clears err on every edit.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class OwnKindInput(
    private val kind: MutableState<String>,
    private val err: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        kind.value = v
        err.value = ""
    }
}
