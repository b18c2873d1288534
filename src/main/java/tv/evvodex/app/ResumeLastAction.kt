/*
 * Switches the given state to "main", then starts the last channel in rscope only if
 * Profiles.cur.st is 0 and Store.resumeLast is set.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResumeLastAction(val rscope: CoroutineScope, val state: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        state.value = "main"
        if (Profiles.cur.st == 0 && Store.resumeLast) rscope.launch { startLastChannel() }
    }
}
