/*
 * Each call sets touched to true, switches tab to "code" and clears err to an empty string.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class SelectCodeTabAction(
    private val touched: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val err: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        touched.value = true
        tab.value = "code"
        err.value = ""
    }
}
