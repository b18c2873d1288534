/*
 * Shows a "Get Premium" button whose click runs PremiumBuyAction on the given link; the scope is
 * only passed along.
 */
package tv.evvodex.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun PremiumBuyButton(
    sCard: ColumnScope,
    ctx: Context,
    buy: String
) {
    Btn(
        "Get Premium",
        PremiumBuyAction(sCard, ctx, buy)
    )
}
