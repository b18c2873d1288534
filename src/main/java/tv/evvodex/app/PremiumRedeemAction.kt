/*
 * Redeems a typed key: on click it launches a coroutine in the given scope and shows Sync.redeem's
 * reply as the page message.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumRedeemAction(
    private val scope: CoroutineScope,
    private val key: MutableState<String>,
    private val msg: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        // An empty or whitespace-only key launches nothing and leaves the message as it was.
        if (!key.value.isBlank()) {
            scope.launch {
                msg.value = Sync.redeem(
                        key.value
                    )
            }
        }
    }
}
