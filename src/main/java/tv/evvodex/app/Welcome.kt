/*
 * Shows a one-time welcome dialog and, if the user asks, moves navigation to the Tutorials
 * settings page. Host works out readiness from the shared Nav, Updater and Notices state and opens
 * the dialog after a short settling delay. Choosing Open Tutorials sets goTut, and a separate
 * effect consumes that flag. The hide preference lives in Store.sp under KEY: close writes it and
 * reopen resets it.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** First run welcome dialog. Shows once the app is ready and offers to open
 *  Settings → Tutorials. Can be disabled permanently; reopen() shows it again.
 *  Waits for startup updates and notices to finish first. */
object Welcome {
    /**
     * Preference key; when true, the dialog is never shown automatically.
     */
    private const val KEY = "tut_welcome_hide"
    private var open by mutableStateOf(false)
    /**
     * Set by close and reset to false by the goTut effect once navigation finishes, so a later
     * choice triggers it again.
     */
    private var goTut by mutableStateOf(false)
    /**
     * A plain var, not state, so changing it causes no recomposition. Once true, the auto-show
     * effect returns at once for the rest of the process.
     */
    private var checked = false

    /**
     * The preference is written only when the toggle is on, so this never clears an earlier true
     * value. Modal dismissal also comes here, with goTutorials false.
     */
    private fun close(off: MutableState<Boolean>, goTutorials: Boolean) {
        if (off.value) Store.sp.edit().putBoolean(KEY, true).apply()
        open = false
        if (goTutorials) goTut = true
    }

    @Composable fun Host() {
        val waited = remember { mutableStateOf(false) }
        // Fallback that counts as launched after 15 s in case Nav.launched never turns true.
        LaunchedEffect(Unit) { delay(15_000); waited.value = true }
        // Ready once the app has launched (or after a fifteen-second wait) and nothing else is on screen.
        val ready = (Nav.launched || waited.value) && Nav.play == null && Nav.detail == null &&
            Updater.phase == "idle" && Notices.dialog == null &&
            !Nav.exitAsk && !Nav.clearAsk && !Nav.signOutAsk
        val config = Repo.config
        // Keyed on config as well, so a config load that enables the tutorials feature reruns the
        // check.
        LaunchedEffect(ready, config) {
            if (checked || !ready) return@LaunchedEffect
            if (!Repo.feature("tutorials") || Store.sp.getBoolean(KEY, false)) return@LaunchedEffect
            // Conditions are checked again after the pause; if something appeared meanwhile,
            // checked stays false and a later change to ready retries.
            delay(1_800)
            if (Nav.play == null && Updater.phase == "idle" && Notices.dialog == null &&
                Repo.feature("tutorials")) { checked = true; open = true }
        }
        LaunchedEffect(goTut) {
            if (!goTut) return@LaunchedEffect
            // Also satisfies the readiness condition above.
            Nav.launched = true
            // Select the Tutorials settings page several times over a short period.
            for (i in 0 until 4) {
                // The first pass runs at 250 ms and each later one after 450 ms, so all four end
                // about 1600 ms in. After the first pass, the page is set again only if the tab
                // has moved off 4.
                delay(if (i == 0) 250 else 450)
                if (Nav.play != null) Nav.closePlayer(4)
                Nav.detail = null
                if (Nav.tab != 4 || i == 0) { Nav.settingsPage = "Tutorials"; Nav.tab = 4 }
            }
            goTut = false
        }
        // off and fr are remembered only while open, so the toggle starts off each time the dialog
        // shows.
        if (!open) return
        val off = remember { mutableStateOf(false) }
        val fr = remember { FocusRequester() }
        // fr is attached to the Open Tutorials button below.
        AutoFocus(fr)
        Modal(onClose = { close(off, false) }) {
            DlgCard(width = 460.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconTile(Ic.info, C.cyan, Color(0x2600E0FF), 44, 13, Color(0x5900E0FF))
                    Spacer(Modifier.width(12.dp))
                    Txt("Welcome to ${Cfg.name}", 20.sp, C.text, FontWeight.Medium, Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                Txt("New here? Short voiced lessons show you how to use every feature, from favourites and search to playlist groups and parental control.",
                    13.sp, C.text, lineHeight = 19.sp)
                Spacer(Modifier.height(8.dp))
                Txt("You will find them any time in Settings → Tutorials. Choose Open Tutorials to go there now.",
                    12.sp, C.muted, lineHeight = 18.sp)
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt("Don't show this again", 13.sp, C.text, FontWeight.Normal, Modifier.weight(1f).padding(end = 10.dp))
                    Toggle(off.value) { off.value = it }
                }
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Btn("Open Tutorials", { close(off, true) }, Modifier.focusRequester(fr))
                    Btn("Maybe later", { close(off, false) }, primary = false)
                }
            }
        }
    }

    /**
     * Opens the dialog directly, skipping the readiness and feature checks and leaving checked
     * unchanged.
     */
    fun reopen() { Store.sp.edit().putBoolean(KEY, false).apply(); open = true }
}
