/*
 * Holds the Settings screen's composable blocks as lambdas on an object, so each block is created
 * once when the object initializes and is then reused. The cache button, the About lines and the
 * feedback section read Repo, Store, Cfg and BugReport each time they run. Three more entries are
 * empty lambdas exposed under numbered names. Callers reach every block through internal
 * properties that simply point at the private lambdas.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Static content for the Settings screen (text, actions wiring). */
object ComposableSingletonsSettingsKt {
    /**
     * The label comes from Repo.refreshing on each run: any count above zero shows the busy text.
     * Clicking still calls Repo.clearCache whatever the label says.
     */
    private val lambda_ClearCache: @Composable () -> Unit = {
        Btn(
            if (Repo.refreshing > 0) "Working\u2026" else "Clear cache",
            { Repo.clearCache() }, Modifier, false, Ic.Trash
        )
    }

    /**
     * Store.lastCheckOk is formatted as epoch milliseconds, and zero or less shows "Not yet".
     * Locale.US keeps month names in English. The panel value loses one scheme prefix and all
     * trailing slashes, and a blank result shows an em dash.
     */
    private val lambda_About: @Composable ColumnScope.() -> Unit = {
        val lastCheckOk = Store.lastCheckOk
        val checked = if (lastCheckOk > 0L)
            SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(Date(lastCheckOk)) else "Not yet"
        Line("Last checked", checked)
        // Panel address without scheme and trailing slashes
        val source = Cfg.panel.removePrefix("https://").removePrefix("http://").trimEnd('/')
        Line("Update source", if (source.isBlank()) "\u2014" else source)
        Line("Signature", "SHA-256 + signing key checked before install", true)
    }

    /**
     * Shows two help texts, then a row whose buttons each depend on their own BugReport check. If
     * neither check passes, the row is empty.
     */
    private val lambda_AppSignal: @Composable ColumnScope.() -> Unit = {
        Txt(
            "Something wrong with the app itself, or an idea to share? Send a voice or written message straight to the developers.",
            12.sp, C.Muted, lineHeight = 17.sp
        )
        Spacer(Modifier.height(4.dp))
        Txt(
            "A problem with one TV channel (audio, stuttering, offline\u2026)? Open that channel and choose \u201cReport channel issue\u201d \u2014 it goes to your provider with the channel details.",
            11.sp, C.Muted, lineHeight = 16.sp
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val report = BugReport
            // The report button passes a fixed origin string to show.
            if (report.available()) {
                Btn("Report an app problem", { BugReport.show("reported from Settings") }, Modifier, false, Ic.Bug)
            }
            // This check is separate from available(), so either button, both or neither may
            // appear.
            if (report.featureAvailable()) {
                Btn("Suggest a feature", { BugReport.showFeature() }, Modifier, false, Ic.Mic)
            }
        }
    }

    // Not shown anywhere; left empty.
    private val lambda_ParentalRestart: @Composable () -> Unit = {}
    private val lambda_Subscription: @Composable () -> Unit = {}
    private val lambda_Providers: @Composable () -> Unit = {}

    /**
     * These properties are initialized in source order, so the private lambdas must stay declared
     * above them. Otherwise these would read null during object initialization.
     */
    internal val lambda_1 = lambda_ParentalRestart
    internal val lambda_2 = lambda_Subscription
    internal val lambda_3 = lambda_Providers
    /**
     * The internal names point at the private named lambdas, which are built once and
     * reused.
     */
    internal val clearCacheButton: @Composable () -> Unit = ComposableSingletonsSettingsKt.lambda_ClearCache
    /**
     * Both properties are ColumnScope extensions, so they must be placed inside a Column.
     */
    internal val aboutLines: @Composable ColumnScope.() -> Unit = ComposableSingletonsSettingsKt.lambda_About
    internal val appSignal: @Composable ColumnScope.() -> Unit = ComposableSingletonsSettingsKt.lambda_AppSignal
}
