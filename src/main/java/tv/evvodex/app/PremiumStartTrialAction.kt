/*
 * Click action that launches a coroutine in the given scope to start a trial, each click launching
 * its own call.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumStartTrialAction(
    private val scope: CoroutineScope,
    private val msg: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        scope.launch {
            // Shows the trial result as the page's message
            msg.value = Sync.startTrial()
        }
    }
}
