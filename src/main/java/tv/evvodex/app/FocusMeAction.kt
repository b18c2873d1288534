/*
 * Callback that launches a coroutine in the held scope to run centre on catLs with index i; invoke
 * returns without waiting for it.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FocusMeAction(private val scope: CoroutineScope, private val catLs: LazyListState, private val i: Int) : () -> Unit {
    override fun invoke() { scope.launch { centre(catLs, i) } }
}
