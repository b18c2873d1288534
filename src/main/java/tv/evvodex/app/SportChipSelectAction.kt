/*
 * Click handler that makes s the selected sport in shared state.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class SportChipSelectAction(private val s: String, private val sport: MutableState<String>) : () -> Unit {
    override fun invoke() { sport.value = s }
}
