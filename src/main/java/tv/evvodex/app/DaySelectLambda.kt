/*
 * Click handler that stores day d in the shared day state.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableIntState

internal class DaySelectLambda(
    private val day: MutableIntState,
    private val d: Int,
) : () -> Unit {
    override fun invoke() { day.intValue = d }
}
