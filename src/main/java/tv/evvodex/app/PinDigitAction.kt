/*
 * Calls pinAdd with the onPin callback, pinState and the character ch fixed at construction.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PinDigitAction(private val ch: Char, private val onPin: (String) -> Unit, private val pinState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        pinAdd(onPin, pinState, ch)
    }
}
