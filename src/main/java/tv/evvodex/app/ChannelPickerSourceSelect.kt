/*
 * When invoked, writes its fixed index into the shared source state.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ChannelPickerSourceSelect(private val index: Int, private val src: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        src.value = index
    }
}
