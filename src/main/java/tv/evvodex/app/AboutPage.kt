/*
 * Composable that builds the About settings page as three cards: version and update status,
 * problems and ideas, and update preferences whose controls get state seeded from Store.
 */
package tv.evvodex.app

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Settings → About: the version, the update check and install, and how updates come. */
@Composable
fun AboutPage() {
    val ctx = LocalContext.current
    // remember seeds these from Store only on first composition, so Store changes made elsewhere
    // don't reach them while the page stays shown.
    val auto = remember { mutableStateOf(Store.autoCheck) }
    val chan = remember { mutableStateOf(Store.channel) }
    val mode = remember { mutableStateOf(Store.updMode) }
    SCard("App") {
        Line("Version", "1.5.8 (${Env.vc})")
        // A non-blank Updater.msg wins; otherwise a found update is named, and with neither the
        // subtitle is null.
        Opt("Updates", Updater.msg.ifBlank { Updater.info?.let { "Version ${it.name} is available" } }, true) {
            UpdateSection(Updater.info)
        }
        ComposableSingletonsSettingsKt.aboutLines(this)
    }
    SCard("Problems and ideas", ComposableSingletonsSettingsKt.appSignal)
    SCard("Updates") {
        Opt("Check automatically") { UpdateAutoCheckToggle(auto) }
        Opt("Channel", "Beta builds come first and may have rough edges") { ChannelSegment(chan) }
        Opt("When an update is found") { UpdateModeSegment(mode) }
        // canRequestPackageInstalls needs API 26, so older devices get no install row.
        if (Build.VERSION.SDK_INT >= 26) {
            val ok = ctx.packageManager.canRequestPackageInstalls()
            Opt("Install unknown apps", if (ok) "Allowed" else "Needed to install updates", true) { UnknownSourcesRow(ok, ctx) }
        }
    }
}
