/*
 * Deselects every sport by writing an empty string into the shared sport state.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ClearSportAction(private val sport: MutableState<String>) : () -> Unit {
    override fun invoke() { sport.value = "" }
}
