/*
 * Runs the update flow through Compose-observable state. check fills info and can move phase to
 * "offer", and update, or the quiet restart path, runs download. install then opens an installer
 * session, and Host draws the dialog for whichever phase is current. Store keeps the values that
 * outlast a restart: the check times, the Later snooze pair, and updVer/updPath, which name the
 * last verified download. onResume should run on each resume so that a finished install clears
 * that file and, once per process, a pending restart-mode build gets installed.
 */
package tv.evvodex.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

// ============================================================================
// Updater — asks the panel for a newer build on the chosen channel, downloads it
// into cacheDir/updates, checks its size and SHA-256, and hands it to the system
// package installer; InstallReceiver hears how that went.

object Updater {
    /** "idle", "offer" (prompt shown), "downloading", "installing", "error". */
    var phase by mutableStateOf("idle")
    /**
     * Set by manual check results and by download or install failures; the error dialog in Host
     * shows it.
     */
    var msg by mutableStateOf("")
    /**
     * Guards against overlapping checks and is cleared in check's finally block whatever the
     * outcome.
     */
    var checking by mutableStateOf(false)
    /**
     * Holds an update only when its code is above Env.vc; null when none is known.
     */
    var info by mutableStateOf<UpdateInfo?>(null)
    /**
     * Fraction 0..1 of bytes received, updated only when a total size is known.
     */
    var progress by mutableFloatStateOf(0f)
    /**
     * Main dispatcher so that state writes happen on the UI thread; SupervisorJob keeps one failed
     * coroutine from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Per-process flag so the restart-mode install in onResume runs at most once per run.
     */
    private var resumed = false

    /** silent: the automatic check (off with autoCheck, at most every 6 h, prompts per updMode); else by hand. */
    fun check(silent: Boolean) {
        // A second call while a check runs is dropped, not queued.
        if (checking) return
        // A silent check needs autoCheck on and six hours since lastCheck: 5 h after the last
        // attempt it returns, and at 6 h it proceeds.
        if (silent && (!Store.autoCheck || System.currentTimeMillis() - Store.lastCheck < 6 * 3600_000L)) return
        checking = true; msg = ""
        scope.launch {
            try {
                // Recorded before the request, so a failed attempt also starts the six-hour wait;
                // lastCheckOk is set only after the panel answers.
                Store.lastCheck = System.currentTimeMillis()
                // Sends the chosen channel and the running version code; failures arrive as ApiErr
                // or as another exception.
                val j = Net.panel("update?channel=${Store.channel}&vc=${Env.vc}")
                Store.lastCheckOk = System.currentTimeMillis()
                val u = j.optJSONObject("update")
                // A missing "update" object means nothing is offered; a missing code reads as 0
                // through optInt, which the next check rejects.
                val found = if (u == null) null else UpdateInfo(u.optInt("code"), u.str("name"), u.optBoolean("mandatory"),
                    u.str("changelog"), u.lng("size"), u.str("sha256"), u.str("cert"), u.str("url"), u.str("published"))
                // Keeps the offer only if it is newer than the installed build; for example, code
                // 41 with Env.vc 41 leaves info null.
                info = found?.takeIf { it.code > Env.vc }
                val i = info
                if (i == null) {
                    if (!silent) msg = "You have the latest version."
                } else if (!silent || i.mandatory || Store.updMode == "ask" && !snoozed(i)) {
                    // Reached for a manual check, a mandatory build, or ask mode without a day-old
                    // Later on this version; && binds before ||, so the snooze only affects ask
                    // mode.
                    phase = "offer"
                } else if (Store.updMode == "restart") {
                    // Fetched quietly now, installed the next time the app starts.
                    if (Store.updVer != i.code || !File(Store.updPath).isFile) download(i)
                }
            } catch (e: ApiErr) {
                // Silent checks stay quiet on failure, while manual checks show the panel's
                // message.
                if (!silent) msg = e.msg
            } catch (e: Exception) {
                if (!silent) msg = "Couldn’t check for updates. Check your connection."
            } finally { checking = false }
        }
    }

    // "Later" holds the prompt back a day for that version.
    private fun snoozed(i: UpdateInfo) = Store.updLaterVc == i.code && System.currentTimeMillis() - Store.updLater < 24 * 3600_000L

    /** Shows the prompt again for the known update (the About page's Install). */
    fun openPrompt() { if (info != null) phase = "offer" }

    /**
     * Stores which version was postponed and when, so snoozed hides only that code for 24 h and a
     * newer code prompts again.
     */
    fun later() {
        info?.let { Store.updLaterVc = it.code; Store.updLater = System.currentTimeMillis() }
        phase = "idle"
    }

    /** Downloads the update (unless already there) and starts the install. */
    fun update() {
        // Does nothing unless check has found an update.
        val i = info ?: return
        scope.launch {
            // Reuses the file from an earlier download of this code if it still exists; download
            // returns null after it has already set phase to "error".
            val f = if (Store.updVer == i.code && File(Store.updPath).isFile) File(Store.updPath) else download(i)
            if (f != null) install(AmpApp.ctx, f)
        }
    }

    /** Into cacheDir/updates; null (and phase "error") when it fails or does not match. */
    private suspend fun download(i: UpdateInfo): File? {
        // Resets the bar, and Host switches to the progress dialog from here.
        phase = "downloading"; progress = 0f
        return try {
            val f = withContext(Dispatchers.IO) {
                val dir = File(AmpApp.ctx.cacheDir, "updates").apply { mkdirs() }
                // Any files left from earlier downloads are removed before the new one is written.
                dir.listFiles()?.forEach { it.delete() }   // older downloads
                val out = File(dir, "app-${i.code}.apk")
                // Uses Net.bulk; a non-2xx reply becomes an ApiErr that carries the HTTP code.
                Net.bulk.newCall(Request.Builder().url(i.url).build()).execute().use { r ->
                    if (!r.isSuccessful) throw ApiErr("Download failed (${r.code}).", "http", r.code)
                    val body = r.body ?: throw ApiErr("Download failed.", "http")
                    // The total prefers the size the panel announced, else Content-Length;
                    // contentLength is -1 when unknown, which skips progress updates.
                    val total = if (i.size > 0) i.size else body.contentLength()
                    val md = MessageDigest.getInstance("SHA-256")
                    var got = 0L
                    body.byteStream().use { ins ->
                        out.outputStream().use { os ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = ins.read(buf)
                                if (n < 0) break
                                // Each chunk goes to the file and to the digest in the same pass,
                                // so the file is never read back.
                                os.write(buf, 0, n); md.update(buf, 0, n); got += n
                                // Hops to Main for each chunk to write Compose state; with a
                                // 10,000,000-byte total, 5,000,000 bytes in gives 0.5.
                                if (total > 0) withContext(Dispatchers.Main) { progress = got.toFloat() / total }
                            }
                        }
                    }
                    // Lowercase hex, two characters per byte, which is then compared with the
                    // panel's value ignoring case.
                    val sha = md.digest().joinToString("") { "%02x".format(it) }
                    // The size is enforced only when the panel gave one, while the hash comparison
                    // runs in every case.
                    if ((i.size > 0 && got != i.size) || !sha.equals(i.sha256, ignoreCase = true)) {
                        // The rejected file is deleted before failing, so neither update nor
                        // onResume can pick it up.
                        out.delete(); throw ApiErr("The download is damaged. Try again.", "checksum")
                    }
                }
                out
            }
            // Saved only after verification, which is what lets update and onResume reuse updPath
            // for this code.
            Store.updVer = i.code; Store.updPath = f.path
            // Back to idle, and the caller decides whether to install now.
            phase = "idle"
            f
        } catch (e: ApiErr) {
            // ApiErr carries a message meant for the user, and any other exception gets a generic
            // one.
            phase = "error"; msg = e.msg; null
        } catch (e: Exception) {
            phase = "error"; msg = "Download failed. Check your connection."; null
        }
    }

    /** Writes the file into a package-installer session; InstallReceiver gets the outcome. */
    fun install(ctx: Context, f: File) {
        // From API 26 this app needs the user's permission to install packages, so that is checked
        // first and the user is told where to grant it.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            phase = "error"; msg = "Allow this app to install updates (Settings → About → Install unknown apps)."
            return
        }
        try {
            // Set before the session opens so that Host shows the installing dialog, and onResume
            // resets it when the app comes back.
            phase = "installing"
            val pi = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            val id = pi.createSession(params)
            // use closes the session after commit, and fsync pushes the written bytes to storage
            // before the stream closes.
            pi.openSession(id).use { s ->
                s.openWrite("update.apk", 0, f.length()).use { os ->
                    f.inputStream().use { it.copyTo(os) }
                    s.fsync(os)
                }
                // FLAG_MUTABLE from API 31 lets the installer add its status extras to the intent
                // that InstallReceiver receives.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code keeps each session's PendingIntent
                // distinct.
                val pe = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java), flags)
                // Hands off to the system; the result reaches InstallReceiver later, not this
                // method.
                s.commit(pe.intentSender)
            }
        } catch (e: Exception) {
            phase = "error"; msg = "Install failed: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Back in the app: an update already installed clears its file; with "On restart" a
     * downloaded newer build is installed on the first resume of this run.
     */
    fun onResume(a: Activity) {
        // Coming back from the system prompt ends the installing dialog whatever the result was.
        if (phase == "installing") phase = "idle"
        val f = File(Store.updPath)
        // A saved build that is not newer than the running one is no longer needed, so its file
        // and path are dropped.
        if (Store.updPath.isNotBlank() && Store.updVer <= Env.vc) { f.delete(); Store.updPath = "" }
        // Only the first resume in a process goes on, so returning from a declined prompt does not
        // reopen it.
        if (resumed) return
        resumed = true
        // Needs restart mode, a newer saved code and the file still on disk.
        if (Store.updMode == "restart" && Store.updVer > Env.vc && f.isFile) install(a, f)
    }

    /** The prompt, download progress and errors. */
    @Composable
    fun Host() {
        // Read once so the offer branch works with a stable copy.
        val i = info
        when (phase) {
            "offer" -> if (i != null) {
                val fr = remember { FocusRequester() }
                // Focus lands on Update now when the dialog appears, for D-pad navigation.
                AutoFocus(fr)
                // Dismissing counts as Later only for optional updates, and mandatory ones cannot
                // be cancelled.
                Modal({ if (!i.mandatory) later() }, false, cancelable = !i.mandatory) {
                    DlgCard(width = 480.dp, modifier = Modifier.heightIn(max = 560.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconTile(Ic.download, Colors.cyan, Color(0x2600E0FF), 40.dp, 12.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Txt("Update available", 20.sp, Colors.text, FontWeight.Bold)
                                // Size uses integer division, so 5,000,000 bytes shows as 4882 KB.
                                Txt("Version ${i.name}" + (if (i.size > 0) " · ${i.size / 1024} KB" else "") +
                                    (if (i.published.isNotBlank()) " · ${i.published}" else ""), 12.sp, Colors.muted)
                            }
                        }
                        if (i.changelog.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            // weight with fill = false lets a long changelog scroll inside the 560
                            // dp cap while the buttons stay visible.
                            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                                Txt(i.changelog, 13.sp, Colors.text, lineHeight = 19.sp)
                            }
                        }
                        if (i.mandatory) {
                            Spacer(Modifier.height(8.dp))
                            Txt("This update is required to keep watching.", 12.sp, Colors.warn)
                        }
                        Spacer(Modifier.height(18.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Btn("Update now", { update() }, Modifier.focusRequester(fr), icon = Ic.download)
                            if (!i.mandatory) Btn("Later", { later() }, primary = false)
                        }
                    }
                }
            } else phase = "idle"
            "downloading", "installing" -> Modal(cancelable = false) {
                // Has no dismiss action, so the dialog stays until phase changes.
                DlgCard(width = 420.dp) {
                    Txt(if (phase == "downloading") "Downloading update…" else "Installing…", 18.sp, Colors.text, FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // toInt truncates, so a progress of 0.456 shows as 45%.
                    Txt(if (phase == "downloading") "${(progress * 100).toInt()}%" else "Follow the system prompt to finish.",
                        13.sp, Colors.muted)
                }
            }
            "error" -> {
                val fr = remember { FocusRequester() }
                AutoFocus(fr)
                // Dismissing and Close both return to idle and leave msg as it is.
                Modal({ phase = "idle" }) {
                    DlgCard(width = 420.dp) {
                        Txt("Update failed", 18.sp, Colors.text, FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Txt(msg, 13.sp, Colors.warn, lineHeight = 18.sp)
                        Spacer(Modifier.height(16.dp))
                        Btn("Close", { phase = "idle" }, Modifier.focusRequester(fr), primary = false)
                    }
                }
            }
        }
    }
}
