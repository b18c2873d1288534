package tv.evvodex.app

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.storage.StorageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSpec
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recording to disk: the player tees every byte it loads into [sink]; while a recording runs,
 * the bytes of the recorded stream go to its file. Starting a recording (menu Record), storage
 * choice and the recordings list are the rest of the recorder (see RecordingsPage).
 */
object Dvr {
    /** The stream being recorded and the file its bytes are written to. */
    private class Take(val req: PlayReq, val out: OutputStream)

    /** A place to save recordings: [dir] on one storage volume, with its space in bytes. */
    class Vol(val id: String, val label: String, val removable: Boolean, val free: Long, val total: Long, val dir: File)

    /** A recording on disk. */
    class Item(val file: File, val vol: Vol)

    /** The recording running now. */
    class Rec(val title: String, val vol: Vol, val file: File, val at: Long)

    @Volatile private var take: Take? = null
    private val main = Handler(Looper.getMainLooper())

    var rec by mutableStateOf<Rec?>(null)
        private set
    /** Bumped when the recordings on disk change. */
    var ver by mutableStateOf(0)
        private set
    /** Bytes written to the running recording. */
    var size by mutableLongStateOf(0L)
        private set
    /** Below this much free space (decimal MB) recording won't start and stops by itself; set by the provider. */
    val minFreeMb: Long get() = Repo.config?.optJSONObject("dvr")?.optLong("min_free_mb", 500L) ?: 500L
    /** A recording asked for before the warning was accepted. */
    private var ask by mutableStateOf<Pair<PlayReq, Chan>?>(null)
    private var warn by mutableStateOf(false)
    private val tick = Runnable { check() }

    private val sp get() = Store.sp

    /** The app's recordings folder on every storage volume: this device first, then SD cards and USB drives. */
    fun volumes(): List<Vol> {
        val ctx = AmpApp.ctx
        val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        return ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES).filterNotNull().mapNotNull { d ->
            val dir = File(d, "Recordings")
            if (!dir.isDirectory && !dir.mkdirs()) return@mapNotNull null
            val sv = runCatching { sm.getStorageVolume(d) }.getOrNull()
            val removable = sv?.isRemovable ?: runCatching { Environment.isExternalStorageRemovable(d) }.getOrDefault(false)
            Vol(dir.absolutePath, sv?.getDescription(ctx) ?: if (removable) "USB / SD" else "Internal storage", removable, dir.usableSpace, dir.totalSpace, dir)
        }
    }

    /** The recordings on every volume, newest first. */
    fun items(): List<Item> = volumes().flatMap { v -> v.dir.listFiles(DvrFileFilter()).orEmpty().map { Item(it, v) } }
        .sortedByDescending { it.file.lastModified() }

    @JvmStatic fun isTsFile(f: File): Boolean = f.isFile && f.name.endsWith(".ts", true)

    /** The chosen volume (pref dvr_vol), else the first removable one with room, else the first with room. */
    fun chosen(): Vol? {
        val vs = volumes()
        return vs.firstOrNull { it.id == sp.getString("dvr_vol", "") }
            ?: vs.firstOrNull { it.removable && tooSmall(it) == null } ?: vs.firstOrNull { tooSmall(it) == null }
    }

    fun choose(v: Vol) { sp.edit().putString("dvr_vol", v.id).apply() }

    /** Why [v] can't take a recording, or null when it can. */
    fun tooSmall(v: Vol): String? =
        if (v.free < minFreeMb * 1000000L) "Only ${gb(v.free)} free, needs ${gb(minFreeMb * 1000000L)}" else null

    /** Decimal size: "640 MB", "3.2 GB". */
    fun gb(b: Long): String = if (b < 1000000000L) "${b / 1000000L} MB" else String.format(Locale.US, "%.1f GB", b / 1e9)

    /** How long the recording has run, "m:ss" or "h:mm:ss". */
    fun clock(): String {
        val s = (SystemClock.elapsedRealtime() - (rec?.at ?: return "0:00")) / 1000
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    /** The storage warning was accepted on this device. */
    fun accepted(): Boolean = sp.getLong("dvr_ok_at", 0L) > 0L

    /** Tells the panel once that this device accepted the warning. */
    suspend fun sendConsent() {
        if (!accepted() || sp.getBoolean("dvr_consent_sent", false)) return
        runCatching { Net.panel("dvr/consent", "POST", JSONObject().put("accepted_at", sp.getLong("dvr_ok_at", 0L))) }
            .onSuccess { sp.edit().putBoolean("dvr_consent_sent", true).apply() }
    }

    /** Recording is a Premium feature. */
    fun unlocked(): Boolean = Profiles.premium

    /** The provider offers recording. */
    fun visible(): Boolean = Repo.feature("dvr")

    fun showWarn() { warn = true }

    /** Menu Record: Premium first, then the warning once, then [start]. */
    fun request(r: PlayReq, c: Chan) {
        if (!unlocked()) return Profiles.premiumToast()
        if (!accepted()) { ask = r to c; return }
        start(r, c)
    }

    /** Records [c] (playing as [r]) to the chosen volume. */
    fun start(r: PlayReq, c: Chan) {
        if (!unlocked()) return Profiles.premiumToast()
        val v = chosen() ?: run { Nav.toast = "No storage with room to record"; return }
        tooSmall(v)?.let { Nav.toast = "Can't record: $it"; return }
        stop()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US).format(Date())
        val f = File(v.dir, "${c.name} $stamp".replace(Regex("[^A-Za-z0-9 -]"), "").trim().replace(' ', '_') + ".ts")
        val out = try { FileOutputStream(f) } catch (e: IOException) { Nav.toast = "Can't write to ${v.label}"; return }
        size = 0L
        rec = Rec(c.name, v, f, SystemClock.elapsedRealtime())
        take = Take(r, out)
        // The stream opens again so the file starts at its beginning.
        Player.retry(r)
        Nav.toast = "Recording ${c.name}"
        main.postDelayed(tick, 1000)
    }

    /** Every second: the size, then the auto-stop on the time limit (pref dvr_max_min, 0 = none) and on low space. */
    private fun check() {
        val r = rec ?: return
        size = r.file.length()
        val max = sp.getInt("dvr_max_min", 120)
        when {
            max > 0 && SystemClock.elapsedRealtime() - r.at >= max * 60_000L -> { stop(); Nav.toast = "Recording stopped after $max min" }
            r.vol.dir.usableSpace < minFreeMb * 1000000L -> { stop(); Nav.toast = "Recording stopped: ${r.vol.label} is nearly full" }
            else -> main.postDelayed(tick, 1000)
        }
    }

    /** Posted when a write fails: the drive is full or was removed. */
    fun onWriteFailed(msg: String) {
        if (rec == null) return
        stop()
        Nav.toast = "Recording stopped: $msg"
    }

    /** Plays a recording in the player. */
    fun play(it: Item) {
        Nav.play = PlayReq(it.file.name.substringBeforeLast(".ts").replace('_', ' '), listOf(Uri.fromFile(it.file).toString()))
    }

    fun delete(it: Item) {
        if (rec?.file == it.file) stop()
        it.file.delete()
        ver++
    }

    /** The warning asked before the first recording, and the full warning. */
    @Composable
    fun Host() {
        val a = ask
        if (a == null && !warn) return DvrEmpty()
        val scope = rememberCoroutineScope()
        Modal({ ask = null; warn = false }) {
            DlgCard(width = 480.dp) {
                Txt(if (a != null) "Before you record" else "Recording and your device", 18.sp, C.text, FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                DvrWarning()
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (a != null) Btn("I understand, record", {
                        ask = null
                        sp.edit().putLong("dvr_ok_at", System.currentTimeMillis() / 1000).apply()
                        scope.launch { sendConsent() }
                        start(a.first, a.second)
                    })
                    Btn("Close", { ask = null; warn = false }, primary = a == null)
                }
            }
        }
    }

    /** A fresh sink for one data source of the player. */
    fun sink(): DataSink = object : DataSink {
        private var on = false

        override fun open(dataSpec: DataSpec) {
            // HLS playlists pass through the same sources; only media bytes are recorded.
            on = !(dataSpec.uri.path ?: "").endsWith(".m3u8", true)
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            val t = take ?: return
            if (!on) return
            try {
                synchronized(t) { t.out.write(buffer, offset, length) }
            } catch (e: IOException) {
                // A full or removed drive ends the recording.
                main.post { if (take === t) onWriteFailed(e.message ?: "write failed") }
            }
        }

        override fun close() {
            on = false
        }
    }

    /** Playing another stream ends the recording; a retry of the same stream keeps it. */
    fun onPlay(req: PlayReq) {
        val t = take ?: return
        if (t.req.urls != req.urls && t.req.liveUrls.ifEmpty { t.req.urls } != req.urls) stop()
    }

    fun onPlayerStop() {
        stop()
    }

    /** Ends the recording and closes its file. */
    fun stop() {
        main.removeCallbacks(tick)
        val r = rec
        rec = null
        val t = take
        take = null
        if (t != null) synchronized(t) { runCatching { t.out.close() } }
        if (r != null) { size = r.file.length(); ver++ }
    }
}
