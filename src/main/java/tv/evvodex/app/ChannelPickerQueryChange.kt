/*
 * Callback that writes each new query text into the shared MutableState.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ChannelPickerQueryChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
