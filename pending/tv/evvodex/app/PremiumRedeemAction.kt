package tv.evvodex.app

import F.h0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumRedeemAction(
    private val scope: CoroutineScope,
    private val key: h0_2,
    private val msg: h0_2
) : Function0<Unit> {
    override operator fun invoke() {
        // A blank key does nothing, and the key is read again when the coroutine runs.
        if (!`PremiumPage$lambda$15`(key).isBlank()) {
            scope.launch {
                `PremiumPage$lambda$19`(
                    msg,
                    Sync.redeem(
                        `PremiumPage$lambda$15`(key)
                    )
                )
            }
        }
    }
}
