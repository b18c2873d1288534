/*
 * Callback that resets the shared query state to an empty string each time it is invoked.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ClearQueryAction(private val q: MutableState<String>) : () -> Unit {
    /**
     * Clears the search text.
     */
    override fun invoke() { q.value = "" }
}
