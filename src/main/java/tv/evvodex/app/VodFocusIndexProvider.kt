/*
 * Returns the current focusIdx state value on every call, with no caching.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class VodFocusIndexProvider(private val focusIdx: MutableState<Int>) : () -> Int {
    override fun invoke(): Int = focusIdx.value
}
