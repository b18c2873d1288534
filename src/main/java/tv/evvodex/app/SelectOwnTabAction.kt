/*
 * In one call, sets touched to true, switches tab to "own" and clears err.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class SelectOwnTabAction(
    private val touched: MutableState<Boolean>,
    private val tab: MutableState<String>,
    private val err: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        touched.value = true
        tab.value = "own"
        err.value = ""
    }
}
