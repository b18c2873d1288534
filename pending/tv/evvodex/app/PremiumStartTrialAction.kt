package tv.evvodex.app

import F.h0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumStartTrialAction(
    private val scope: CoroutineScope,
    private val msg: h0_2
) : Function0<Unit> {
    override operator fun invoke() {
        // The tap returns at once; the trial result arrives later from the coroutine.
        scope.launch {
            // Shows the trial result as the page's message
            `PremiumPage$lambda$19`(msg, Sync.startTrial())
        }
    }
}
