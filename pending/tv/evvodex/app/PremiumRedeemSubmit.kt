package tv.evvodex.app

import F.h0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumRedeemSubmit(
    private val scope: CoroutineScope,
    private val key: h0_2,
    private val msg: h0_2
) : Function0<Unit> {
    override operator fun invoke() {
        // Same as PremiumRedeemAction: a blank key is ignored, and the coroutine reads the key
        // again.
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
