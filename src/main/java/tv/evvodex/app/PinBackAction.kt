/*
 * Invoking it calls pinBack on the shared PIN entry state.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PinBackAction(private val pinState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        pinBack(pinState)
    }
}
