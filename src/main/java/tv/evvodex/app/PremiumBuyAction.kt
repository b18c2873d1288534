/*
 * Wraps a purchase link as a no-argument click action that opens it with a system VIEW intent
 * built from the parsed URI.
 */
package tv.evvodex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class PremiumBuyAction(private val sCard: ColumnScope, private val ctx: Context, private val buy: String) :
    Function0<Unit> {
    override operator fun invoke() {
        // Opens the purchase link; a failure is ignored
        runCatching {
            ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse(buy)))
        }
    }
}
