/*
 * Click handler that stores this event as the picked one in pick.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PickEventAction(private val event: SportEv, private val pick: MutableState<SportEv?>) : () -> Unit {
    override fun invoke() { pick.value = event }
}
