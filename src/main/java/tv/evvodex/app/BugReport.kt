/*
 * Keeps the open flag, context text and feature flag of a problem-report or feature-request dialog
 * in Compose state, so calls to show, showFeature or close make Host recompose. Host draws the
 * form from that state. Its Send button runs go, which checks the text and launches send in the
 * composition's scope. send builds a JSON body with device details and, for a problem with
 * diagnostics on, Diag's report and the saved last_crash text, posts it through Net.panel, and
 * then removes last_crash. On failure the dialog stays open and shows a status line.
 */
package tv.evvodex.app

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

object BugReport {
    fun recipient(): String =
        if (toDeveloper()) "the Lumen Player developers"
        else "your provider (${Cfg.name})"

    /**
     * These are backing states; reading open, detail or feature inside a composable subscribes it
     * to later changes.
     */
    private val openState = mutableStateOf(false, structuralEqualityPolicy())
    private val detailState = mutableStateOf("", structuralEqualityPolicy())
    private val featureState = mutableStateOf(false, structuralEqualityPolicy())

    var open: Boolean
        get() = openState.value
        set(value) { openState.value = value }
    var detail: String
        get() = detailState.value
        set(value) { detailState.value = value }
    var feature: Boolean
        get() = featureState.value
        set(value) { featureState.value = value }

    fun available(): Boolean = Repo.feature("bug_report")

    fun featureAvailable(): Boolean = Repo.feature("feature_request")

    /**
     * show replaces detail with the given context, so an earlier one is lost; showFeature clears
     * it.
     */
    fun show(context: String = "") { detail = context; feature = false; open = true }
    fun showFeature() { detail = ""; feature = true; open = true }
    fun close() { open = false }

    /**
     * Goes to the developer when Store.own is set or no panel is configured; recipient and the
     * "to" field both follow this.
     */
    fun toDeveloper() = Store.own || Cfg.panel.isBlank()
}

/**
 * Sends the report or feature request to the panel: the text, where it came from, and for a
 * problem the diagnostics and the last saved crash (cleared once sent).
 */
suspend fun BugReport.send(text: String, withDiag: Boolean) {
    // A missing key gives an empty string, so "crash" is sent empty rather than left out.
    val crash = Store.sp.getString("last_crash", "") ?: ""
    val body = JSONObject()
        .put("feature", feature)
        .put("text", text.trim())
        .put("context", detail)
        .put("to", if (toDeveloper()) "developer" else "provider")
        .put("app_version", "1.5.8").put("vc", Env.vc)
        .put("platform", Env.platform).put("device_model", Env.nickname)
        .put("android", Build.VERSION.RELEASE)
    // Feature requests never carry diagnostics, even though withDiag defaults to true and keeps
    // that value while its toggle is hidden.
    if (!feature && withDiag) body.put("diag", Diag.report()).put("crash", crash)
    Net.panel("bugreport", "POST", body)
    // This runs only after Net.panel returns, so if the post throws, the crash stays stored for a
    // later report.
    if (!feature && withDiag && crash.isNotBlank()) Store.sp.edit().remove("last_crash").apply()
}

/** Mount the report / feature-request form; it draws itself only while open. */
@Composable
fun BugReport.Host() {
    // Returning early drops the remembered text, toggle and status, so reopening starts with an
    // empty form.
    if (!open) return
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var withDiag by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    val fr = remember { FocusRequester() }
    AutoFocus(fr)
    val isFeature = feature

    fun go() {
        // This stops a second send while one is running. It is reset only on failure, because
        // success closes the dialog.
        if (sending) return
        if (text.isBlank()) { status = if (isFeature) "Describe your idea first." else "Describe what happened first."; return }
        sending = true; status = ""
        scope.launch {
            try {
                send(text, withDiag)
                Nav.toast = "Thank you — sent to ${recipient()}."
                close()
            } catch (e: ApiErr) {
                sending = false
                // A "disabled" code gets a fixed message; other API errors show their own msg.
                status = if (e.code == "disabled") "This is turned off right now." else e.msg
            } catch (e: Exception) {
                // Any other exception, such as a network failure, gets a generic connection
                // message.
                sending = false; status = "Couldn’t send. Check your connection."
            }
        }
    }

    Modal({ close() }, false, top = true) {
        DlgCard(maxWidth = 560.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(if (isFeature) Ic.mic else Ic.bug, Colors.warn, Color(0x26FFB020), 40.dp, 12.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Txt(if (isFeature) "Suggest a feature" else "Report a problem", 20.sp, Colors.text, FontWeight.Bold)
                    Txt("Goes to ${recipient()}", 12.sp, Colors.muted, maxLines = 1)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Typing is cut at 2000 characters, so send never gets longer text.
            PickField(text, { text = it.take(2000) },
                if (isFeature) "What would you like the app to do?" else "What happened? What did you expect?",
                label = if (isFeature) "Your idea" else "What happened")
            // The diagnostics toggle is shown only for problem reports, which matches the check in
            // send.
            if (!isFeature) {
                Spacer(Modifier.height(6.dp))
                Opt("Include diagnostics", "Memory, recent app events and the last crash, if any", true) {
                    Toggle(withDiag) { withDiag = it }
                }
            }
            if (status.isNotBlank()) { Spacer(Modifier.height(6.dp)); Txt(status, 12.sp, Colors.warn, lineHeight = 17.sp) }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label switches while sending, and fr, which AutoFocus was given above, is
                // attached to this button.
                Btn(if (sending) "Sending…" else "Send", { go() }, Modifier.focusRequester(fr), icon = Ic.send)
                Btn("Cancel", { close() }, primary = false)
            }
        }
    }
}
