/*
 * When invoked, writes its fixed index into the shared tab state.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ChannelPickerTabSelect(private val index: Int, private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = index
    }
}
