/*
 * Calls pinAdd with the onPin callback, pinState and the character '0'.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PinZeroAction(private val onPin: (String) -> Unit, private val pinState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        pinAdd(onPin, pinState, '0')
    }
}
