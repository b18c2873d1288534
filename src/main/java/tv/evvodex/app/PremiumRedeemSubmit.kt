/*
 * Submits a key for redemption, matching PremiumRedeemAction step for step: a non-blank key
 * launches Sync.redeem and its reply becomes the page message.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumRedeemSubmit(
    private val scope: CoroutineScope,
    private val key: MutableState<String>,
    private val msg: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        // A blank key does nothing, so no empty request is made.
        if (!key.value.isBlank()) {
            scope.launch {
                msg.value = Sync.redeem(
                        key.value
                    )
            }
        }
    }
}
