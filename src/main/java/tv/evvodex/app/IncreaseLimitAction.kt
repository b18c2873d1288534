/*
 * Adds 60 to the limit in limitState, via limitOf and setLimit.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class IncreaseLimitAction(private val limitState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        setLimit(limitState, limitOf(limitState) + 60)
    }
}
