/*
 * Loads a catalog of voiced lessons, keeps only those meant for this device kind, and lets the
 * user play them in a WebView inside a modal dialog. TutorialsPage calls Tutorials.load, which
 * fetches or reads the cached catalog and has parse fill the topics and cats state. Tapping a row
 * calls prepare, which returns lesson JSON whose audio points at local files. LessonDialog then
 * loads player.html from HOST, where intercept serves the assets and audio, and onPageFinished
 * hands the lesson and a config built from liveData to the page. Completion is stored per lesson
 * revision, and markDone bumps a counter that every status reader depends on, so the list redraws.
 */
package tv.evvodex.app

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch

/**
 * Process-wide holder of the catalog state shared by the page, the rows and the dialog; the
 * mutableStateOf fields make composables that read them recompose when they change.
 */
object Tutorials {

    /**
     * Lazy, so the app context is first touched, and the folder created, only when a cache path is
     * needed.
     */
    private val root by lazy { File(AmpApp.ctx.cacheDir, "tut").apply { mkdirs() } }
    private val audioDir by lazy { File(root, "audio").apply { mkdirs() } }
    private val lessonDir by lazy { File(root, "lessons").apply { mkdirs() } }
    private val catFile by lazy { File(root, "catalog.json") }

    /**
     * Replaced as a whole by parse, already filtered to this device kind and its features.
     */
    var topics by mutableStateOf<List<Topic>>(emptyList())
    /**
     * Pairs of category key and display name, in catalog order.
     */
    var cats by mutableStateOf<List<Pair<String, String>>>(emptyList())
    /**
     * Set to true when load finishes, even if neither the network nor the cache gave a catalog.
     */
    var loaded by mutableStateOf(false)
    var offline by mutableStateOf(false)
    /**
     * Empty until parse runs; every lesson and audio URL in prepare and fetchAudio is built by
     * prefixing it.
     */
    var base = ""
        private set
    /**
     * Only markDone changes it, and its value is never used; status reads it just to subscribe to
     * changes.
     */
    private var ver by mutableStateOf(0)

    // Names shown on the card are trimmed and capped at 60 characters so a long title can't break the layout.
    private fun clean(s: String) = s.trim().take(60)

    /* Snapshot of what this device can show: channels with their current programme, live groups, channel total,
       newest movies and shows, provider and device names. Each part is skipped when too little qualifies; any
       failure returns whatever was collected so far. */
    fun liveData(): JSONObject {
        // Filled key by key, so an exception part-way through still returns the keys already put.
        val o = JSONObject()
        try {
            // A candidate channel, its current programme if one was found, and its ranking score.
            data class Cand(val c: Chan, val p: Prog?, val score: Int)
            // Locked categories and adult names are never shown.
            val lockedLive = CatPrefs.lockedIds("live"); val lockedVod = CatPrefs.lockedIds("vod"); val lockedSer = CatPrefs.lockedIds("series")
            // Lets ok also reject a channel whose category name, not just its own name, is adult.
            val catName = Repo.liveCats.associate { it.id to it.name }
            val ok = { c: Chan ->
                c.cat !in lockedLive && !CatPrefs.isAdultName(c.name) &&
                    !CatPrefs.isAdultName(catName[c.cat].orEmpty()) && c.name.isNotBlank()
            }
            val chans = Repo.channels
            // Score visible channels (current programme, http icon); stop once 800 were scanned and 6 collected.
            val df = SimpleDateFormat("HH:mm", Locale.getDefault()); val now = Epg.now()
            val cur = ArrayList<Cand>(); var scanned = 0
            for (ch in chans) {
                // Every scanned channel adds one candidate, so cur.size always equals scanned; in
                // effect the loop stops after 800 qualifying channels.
                if (scanned >= 800 && cur.size >= 6) break
                if (!ok(ch)) continue
                scanned++
                val pr = runCatching { Epg.current(ch.ek) }.getOrNull()
                // Scores run from 0 to 3; for example, a channel with a current programme and an
                // http icon scores 2 + 1 = 3, and one with neither scores 0.
                cur.add(Cand(ch, pr, (if (pr != null) 2 else 0) + (if (ch.icon.startsWith("http")) 1 else 0)))
            }
            // The sort is stable, so channels with equal scores keep their Repo.channels order.
            val chosen = cur.sortedByDescending { it.score }.take(6)
            val chans2 = JSONArray(); for (x in chosen) {
                val jo = JSONObject().put("n", clean(x.c.name)).put("i", x.c.icon)
                val p = x.p
                if (p != null) {
                    jo.put("p", clean(p.title)).put("t", "${df.format(Date(p.start * 1000))} – ${df.format(Date(p.end * 1000))}")
                    // Percentage elapsed: start 1000, end 4600, now 2800 gives 1800 * 100 / 3600 =
                    // 50. A programme not yet started would give a negative value and is clamped
                    // to 5.
                    if (p.end > p.start) jo.put("b", (((now - p.start) * 100) / (p.end - p.start)).coerceIn(5, 95))
                } else jo.put("t", "")
                chans2.put(jo)
            }
            if (chans2.length() > 0) o.put("channels", chans2)
            // Up to five visible, non-adult, non-empty live groups; "cats" and "groups" are only sent when at least
            // four qualify.
            val grps = CatPrefs.visible("live")
                .filter { it.id !in lockedLive && !CatPrefs.isAdultName(it.name) && (Repo.liveCount[it.id] ?: 0) > 0 }
                .take(5)
            // At most five groups were kept; "cats" gets the first four with their counts, and
            // "groups" gets all of them by name.
            if (grps.size >= 4) {
                val arr = JSONArray(); for (r in grps.take(4)) arr.put(JSONObject().put("n", clean(r.name)).put("c", Repo.liveCount[r.id] ?: 0)); o.put("cats", arr)
                val gArr = JSONArray(); for (r in grps) gArr.put(clean(r.name)); o.put("groups", gArr)
            }
            // Channels outside locked categories.
            o.put("total", chans.count { it.cat !in lockedLive })
            // Newest visible movies and shows that have http artwork.
            val mv = Repo.movies.asSequence()
                .filter { it.cat !in lockedVod && !CatPrefs.isAdultName(it.name) && it.icon.startsWith("http") }
                .sortedByDescending { it.added }.take(12).toList()
            // Up to 12 are taken, and the list is sent only when at least 6 qualify.
            if (mv.size >= 6) { val a = JSONArray(); for (v in mv) a.put(JSONObject().put("n", clean(v.name)).put("i", v.icon)); o.put("movies", a) }
            val sh = Repo.shows.asSequence()
                .filter { it.cat !in lockedSer && !CatPrefs.isAdultName(it.name) && it.icon.startsWith("http") }
                .sortedByDescending { it.added }.take(6).toList()
            // Up to 6 are taken, and the list is sent only when at least 3 qualify.
            if (sh.size >= 3) { val a = JSONArray(); for (s in sh) a.put(JSONObject().put("n", clean(s.name)).put("i", s.icon)); o.put("shows", a) }
            o.put("provider", Cfg.name)
            o.put("device", Env.nickname)
            // Name of the system playlist, when there is one.
            Repo.sys?.name?.takeIf { it.isNotBlank() }?.let { o.put("playlist", it) }
        } catch (_: Throwable) { }
        return o
    }

    /* Reads the catalog: lesson base URL, lessons meant for this device kind whose required features are present,
       and the category list. */
    private fun parse(o: JSONObject) {
        // Falls back to the panel address plus "/tutorials/" when the catalog gives no base.
        base = o.optString("base").takeIf { it.isNotBlank() } ?: Cfg.panel + "/tutorials/"
        val me = if (Env.tv) "tv" else "ph"
        val list = ArrayList<Topic>()
        val ls = o.optJSONArray("lessons") ?: JSONArray()
        for (i in 0 until ls.length()) {
            val t = ls.optJSONObject(i) ?: continue
            val devs = t.optJSONArray("devices")
            // A lesson with no devices array is shown on every kind; with one, it is shown only
            // when this kind is listed.
            var show = devs == null
            if (devs != null) for (j in 0 until devs.length()) if (devs.optString(j) == me) show = true
            val req = t.optJSONArray("requires")
            // Requirements are checked after devices, so a missing feature hides even a lesson
            // listed for this kind. Example: devices ["tv"], requires ["x"], feature x absent
            // gives hidden.
            if (req != null) for (j in 0 until req.length()) if (!Repo.feature(req.optString(j))) show = false
            if (!show) continue
            val tryo = t.optJSONObject("tryit")
            // Defaults: glyph "★" when blank, 30 seconds, not custom; the try label and action are
            // empty when there is no tryit object.
            list.add(Topic(t.optString("id"), t.optString("title"), t.optString("sub"), t.optString("glyph").ifBlank { "★" }, t.optString("color"), t.optString("cat"), t.optInt("secs", 30), t.optString("rev"), tryo?.optString("label") ?: "", tryo?.optString("action") ?: "", t.optBoolean("custom", false)))
        }
        val co = o.optJSONArray("cats") ?: JSONArray()
        val c2 = ArrayList<Pair<String, String>>()
        for (i in 0 until co.length()) { val t = co.optJSONObject(i) ?: continue; c2.add(t.optString("k") to t.optString("n")) }
        // Both are assigned only after the whole catalog is read; a lesson with no "cat" gets an
        // empty key.
        cats = c2
        topics = list
    }

    /* Fetches the catalog and caches it on disk; when that fails, falls back to the cached copy and marks offline. */
    suspend fun load() {
        // Stays null when both the fetch and the cache read fail; parse is then skipped and the
        // previous topics remain.
        var j: JSONObject? = null
        try {
            // Store.own chooses the uid-based public endpoint called with auth = false; otherwise
            // the plain endpoint is used.
            j = if (Store.own) Net.panel("tutorials/pub?uid=${Cfg.uid}", auth = false) else Net.panel("tutorials")
            withContext(Dispatchers.IO) { catFile.writeText(j.toString()) }
            offline = false
        } catch (_: Exception) {
            // Offline is set even when a cached catalog is found, which is what makes the page
            // show its offline notice.
            offline = true
            j = withContext(Dispatchers.IO) { runCatching { JSONObject(catFile.readText()) }.getOrNull() }
        }
        j?.let { parse(it) }
        loaded = true
    }

    /* Returns the lesson JSON, cached per id and revision. Steps for this device kind get their audio downloaded and
       pointed at the local host; the other kind's audio is cleared. Null when the lesson can't be had. */
    suspend fun prepare(t: Topic): String? = withContext(Dispatchers.IO) {
        // Both parts are reduced to file-name characters; id "a/b" with rev "1.2" gives the file
        // "a_b-1_2.json".
        val safe = t.id.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val rev = t.rev.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val f = File(lessonDir, "$safe-$rev.json")
        // An empty file counts as missing and is fetched again.
        var raw = if (f.exists() && f.length() > 0) f.readText() else null
        if (raw == null) {
            raw = try {
                if (t.custom) {
                    // Custom lessons come from the panel API; the others are static files under
                    // base.
                    if (Store.own) Net.panel("tutorials/pub-lesson?uid=${Cfg.uid}&id=${t.id}", auth = false).toString()
                    else Net.panel("tutorials/lesson?id=${t.id}").toString()
                }
                else Net.getText("${base}lessons/${t.id}.json")
            } catch (_: Exception) { null }
            // Before the new revision is written, every cached file for this id is removed; a
            // failed write is ignored and the fetched text is still used.
            if (raw != null) { lessonDir.listFiles()?.forEach { if (it.name.startsWith("$safe-")) it.delete() }; runCatching { f.writeText(raw) } }
        }
        if (raw == null) return@withContext null
        // Text that is no lesson (a bad answer, a cut-off cache file) is dropped, to be fetched again.
        val lesson = runCatching { JSONObject(raw) }.getOrElse { f.delete(); return@withContext null }
        val lang = if (Env.tv) "tv" else "ph"
        // Runs before this lesson's downloads, so the audio just fetched is never part of the
        // trim.
        trimCache()
        // The lesson keeps a separate step array for each device kind under "tv" and "ph".
        for (key in listOf("tv", "ph")) {
            val st = lesson.optJSONArray(key) ?: continue
            if (key != lang) { for (i in 0 until st.length()) st.getJSONObject(i).put("audio", ""); continue }
            // Downloads run in parallel on the IO dispatcher, and each task writes only to its own
            // step object; awaitAll waits for all of them before the JSON is serialized.
            coroutineScope { (0 until st.length()).map { i -> async { fetchAudio(st, i) } }.awaitAll() }
        }
        // The cached file still holds the remote audio paths, so the rewrite to local URLs runs
        // again on every prepare.
        lesson.toString()
    }

    // Past 40 MB of cached audio, the older half is deleted.
    private fun trimCache() {
        // Returns without trimming when the folder cannot be listed.
        val files = audioDir.listFiles() ?: return
        // Example: 10 files totalling 45 MB leads to the 5 least recently modified being deleted,
        // whatever their sizes. A single file is never deleted, because 1 / 2 is 0.
        if (files.sumOf { it.length() } > 40_000_000L) files.sortedBy { it.lastModified() }.take(files.size / 2).forEach { it.delete() }
    }

    /**
     * Turns one step's relative audio path into a local URL, downloading the file first if it is
     * not cached.
     */
    private fun fetchAudio(st: JSONArray, i: Int) {
        val step = st.getJSONObject(i)
        val url = step.optString("audio").takeIf { it.isNotBlank() } ?: return
        // Keeps only the last path segment, or the whole value when there is no slash;
        // "v/intro.mp3" becomes "intro.mp3", so two paths ending in the same name share one cache
        // file.
        val name = url.substringAfterLast('/', url).replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = File(audioDir, name)
        // Audio paths are relative to base; a failed download is swallowed, so the step simply
        // ends up without audio.
        if (!out.exists() || out.length() == 0L) runCatching { download("${base}$url", out) }
        // Uses the same character rule as intercept, so the path served under /audio/ matches the
        // file name on disk.
        step.put("audio", if (out.exists() && out.length() > 0) "https://$HOST/audio/$name" else "")
    }

    // Writes to a ".part" file first and renames it into place only after a complete download.
    private fun download(url: String, out: File) {
        val part = File(out.path + ".part")
        try {
            Net.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                resp.body!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            }
            // After a successful rename the part file no longer exists, so the finally block only
            // removes leftovers from failures.
            if (!part.renameTo(out)) throw IOException("rename")
        } finally { if (part.exists()) part.delete() }
    }

    /**
     * The revision recorded when the lesson was completed, or null if it never was.
     */
    fun doneRev(id: String): String? = Store.sp.getString("tutdone_$id", null)

    // 0 = not done, 1 = done at the current revision, 2 = done at an older revision.
    fun status(t: Topic): Int {
        // Read so that observers refresh after markDone.
        ver
        // Example: stored revision "3" with current rev "4" gives 2, which the list shows as
        // updated.
        val d = doneRev(t.id) ?: return 0
        return if (d == t.rev) 1 else 2
    }

    /**
     * Lessons completed at an older revision are not counted.
     */
    fun doneCount() = topics.count { status(it) == 1 }

    /**
     * Unknown ids are ignored; the current revision is saved asynchronously through apply, and
     * ver++ redraws every status reader.
     */
    fun markDone(id: String) {
        val t = topics.find { it.id == id } ?: return
        Store.sp.edit().putString("tutdone_$id", t.rev).apply()
        ver++
    }

    /**
     * The action has the form "op:arg"; "tab:2" opens tab 2, a non-numeric tab argument gives 0,
     * and unknown ops do nothing.
     */
    fun tryIt(action: String) {
        val op = action.substringBefore(':')
        val arg = action.substringAfter(':', "")
        when (op) {
            "tab" -> { Nav.detail = null; Nav.tab = arg.toIntOrNull() ?: 0 }
            "search" -> { Nav.detail = null; Nav.tab = 0 }
            "settings" -> { if (Nav.play != null) Nav.closePlayer(4); Nav.detail = null; Nav.settingsPage = arg; Nav.tab = 4 }
        }
    }

    /**
     * Uses the reserved .invalid top-level domain, which never resolves, so requests to it can
     * only be answered by intercept.
     */
    const val HOST = "amp-tutorials.invalid"

    /* Serves the player assets and cached audio on HOST. Other hosts are blocked, except GET requests for images
       over http(s), which are left to the WebView. */
    fun intercept(req: WebResourceRequest): WebResourceResponse? {
        val url = req.url
        if (url.host != HOST) {
            // Only image GETs over http or https, such as the channel icons and posters sent by
            // liveData, reach the network.
            if ((url.scheme == "https" || url.scheme == "http") && req.method == "GET" &&
                req.requestHeaders?.any { it.key.equals("Accept", true) && it.value.contains("image/") } == true
            ) return null
            // Everything else on a foreign host gets an empty 403.
            return resp(403, "text/plain", null)
        }
        return try {
            // A missing path becomes "/", which falls through to 404.
            val p = url.path ?: "/"
            when {
                p == "/player.html" -> resp(200, "text/html", AmpApp.ctx.assets.open("tutorials/player.html"))
                p == "/tut.eng" -> resp(200, "application/javascript", AmpApp.ctx.assets.open("tutorials/tut.eng"))
                p == "/tut.css" -> resp(200, "text/css", AmpApp.ctx.assets.open("tutorials/tut.css"))
                p.startsWith("/audio/") -> {
                    // Slashes become underscores, so the name is always a single file directly
                    // inside audioDir.
                    val name = p.removePrefix("/audio/").replace(Regex("[^A-Za-z0-9._-]"), "_")
                    val f = File(audioDir, name)
                    // Every audio file is labelled audio/mpeg.
                    if (f.exists()) resp(200, "audio/mpeg", f.inputStream()) else resp(404, "text/plain", null)
                }
                else -> resp(404, "text/plain", null)
            }
        } catch (_: Exception) { resp(404, "text/plain", null) }
    }

    /**
     * Reason text is "OK" for 200 and "Not found" for any other code; a null body is replaced by
     * an empty stream and nothing is cached.
     */
    private fun resp(code: Int, mime: String, body: InputStream?) =
        WebResourceResponse(mime, "utf-8", code, if (code == 200) "OK" else "Not found", mapOf("Cache-Control" to "no-store"), body ?: ByteArrayInputStream(ByteArray(0)))
}


/**
 * Full-screen modal hosting the lesson player; the WebView is created once by remember and
 * destroyed when the dialog leaves composition.
 */
@Composable
private fun LessonDialog(t: Topic, lessonJson: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val fr = remember { FocusRequester() }
    // The bridge is built once with the WebView, so it reads the latest onClose through this
    // state.
    val closeCb by rememberUpdatedState(onClose)
    val web = remember {
        WebView(context).apply {
            setBackgroundColor(0xFF0B0B14.toInt())
            // Keeping the WebView unfocusable leaves focus on the Box, whose key handler forwards
            // remote keys to the page.
            isFocusable = false
            isFocusableInTouchMode = false
            settings.javaScriptEnabled = true
            // Lets narration start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.domStorageEnabled = false
            // Lets http images load into the https player page.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addJavascriptInterface(Bridge(t) { closeCb() }, "AmpHost")
            webViewClient = object : WebViewClient() {
                // Runs liveData on each page finish and passes the lesson and config to the page's
                // start function.
                override fun onPageFinished(view: WebView, url: String?) {
                    val cfg = JSONObject()
                        .put("device", if (Env.tv) "tv" else "ph")
                        .put("app", Cfg.name)
                        .put("voice", true)
                        .put("data", Tutorials.liveData())
                        .put("accent", "#%06X".format(Cfg.accent and 0xFFFFFF))
                        .put("tryInfo",
                            if (t.tryLabel.isNotBlank()) JSONObject().put("label", t.tryLabel)
                            else JSONObject())
                    // Both arguments arrive in the page as JavaScript string literals.
                    view.evaluateJavascript("start(" + js(lessonJson) + "," + js(cfg.toString()) + ");", null)
                }

                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    Tutorials.intercept(request)

                // The lesson page never navigates away.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            }
            // Loading through HOST routes the page and its assets through intercept.
            loadUrl("https://amp-tutorials.invalid/player.html")
        }
    }
    // Ducks player audio while the dialog is open and restores it on dispose; teardown errors are
    // ignored.
    DisposableEffect(Unit) {
        Player.duck(true)
        onDispose {
            Player.duck(false)
            runCatching {
                web.evaluateJavascript("try{Tut.unmount()}catch(e){}", null)
                web.loadUrl("about:blank")
                web.destroy()
            }
        }
    }
    AutoFocus(fr)
    Modal(onClose, false) {
        Box(
            Modifier.fillMaxSize()
                .background(Color(0xFF0B0B14), RectangleShape)
                .focusRequester(fr)
                .focusable()
                .onPreviewKeyEvent { e ->
                    // Remote and media keys drive the lesson's step navigation.
                    val dir = when (e.nativeKeyEvent.keyCode) {
                        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                        KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> "ok"
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                        KeyEvent.KEYCODE_MEDIA_REWIND -> "left"
                        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_NEXT,
                        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "right"
                        else -> null
                    }
                    if (dir != null) {
                        // Only the first key-down is forwarded, so holding a key moves one step;
                        // repeats and key-ups are still consumed.
                        if (e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount == 0) {
                            web.evaluateJavascript("Tut.key('$dir')", null)
                        }
                        true
                    } else {
                        // Other keys, such as back, are not consumed and reach the handlers
                        // outside the Box.
                        false
                    }
                }
        ) {
            AndroidView({ web }, Modifier.fillMaxSize())
        }
    }
}

/**
 * One lesson card showing a tinted glyph tile, title and subtitle, its duration or loading text,
 * and a status badge.
 */
@Composable
private fun TopicRow(t: Topic, loading: Boolean, onClick: () -> Unit) {
    // Reading status subscribes this row to ver, so it redraws after markDone.
    val st = Tutorials.status(t)
    val col = tint(t.color)
    FocusBox(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), onClick) { focused ->
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(col.copy(alpha = 0.16f), RectangleShape)
                    .border(1.dp, col.copy(alpha = 0.45f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Txt(t.glyph, 20.sp, col, FontWeight.SemiBold, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Txt(t.title, 14.sp, if (focused) Color(0xFF111122) else C.text, FontWeight.SemiBold, maxLines = 1)
                if (t.sub.isNotBlank()) {
                    Txt(t.sub, 11.sp, if (focused) Color(0xFF444466) else C.muted, maxLines = 2, lineHeight = 15.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // Shows "Loading…" only while this lesson is being prepared.
                Txt(if (loading) "Loading\u2026" else mmss(t.secs), 11.sp,
                    if (focused) Color(0xFF444466) else C.muted, FontWeight.Medium, maxLines = 1)
                // Status 0 shows no badge.
                when (st) {
                    1 -> Txt("\u2713 Done", 11.sp, C.ok, FontWeight.SemiBold, maxLines = 1)
                    2 -> Txt("\u25cf Updated", 11.sp, C.warn, FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Lesson list with a progress header, collapsible category groups and the dialog of the playing
 * lesson.
 */
@Composable
fun TutorialsPage() {
    val scope = rememberCoroutineScope()
    // Topic plus prepared JSON; while it is non-null, the dialog is shown.
    var playing by remember { mutableStateOf<Pair<Topic, String>?>(null) }
    // Id of the lesson being prepared; while it is set, taps on other rows are ignored.
    var busy by remember { mutableStateOf<String?>(null) }
    // Runs once each time the page enters composition.
    LaunchedEffect(Unit) { Tutorials.load() }
    val total = Tutorials.topics.size
    // Goes through status, so the header also redraws after markDone.
    val done = Tutorials.doneCount()
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(C.panel, shape)
            .border(1.dp, C.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Txt("Short, voiced lessons that show you how " + Cfg.name + " works.", 13.sp, C.text,
            FontWeight.Medium, lineHeight = 19.sp)
        Spacer(Modifier.height(4.dp))
        Txt(
            if (Env.tv) "Pick one and press OK. Use \u25c0 \u25b6 on the remote to jump between steps."
            else "Tap a lesson to start. Each one takes about a minute.",
            12.sp, C.muted, lineHeight = 17.sp
        )
        if (total > 0) {
            Spacer(Modifier.height(10.dp))
            // Progress bar of completed lessons.
            Box(
                Modifier.fillMaxWidth().height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x22FFFFFF), RectangleShape)
            ) {
                // total > 0 is checked above, so there is no division by zero; 3 of 12 done fills
                // a quarter of the width.
                Box(
                    Modifier.fillMaxWidth(done.toFloat() / total).fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        .background(C.grad)
                )
            }
            Spacer(Modifier.height(5.dp))
            Txt("$done of $total completed", 11.sp, C.muted)
        }
    }
    Spacer(Modifier.height(12.dp))
    // The header above stays visible, and the list below is skipped.
    if (!Tutorials.loaded) {
        Txt("Loading lessons\u2026", 13.sp, C.muted)
        return
    }
    if (Tutorials.topics.isEmpty()) {
        Txt(
            if (Tutorials.offline) "Can't reach the server. Connect to the internet and open this page again."
            else "There are no lessons to show right now.",
            13.sp, C.muted, lineHeight = 19.sp
        )
        Spacer(Modifier.height(10.dp))
        // Clearing loaded brings the loading text back while the reload runs.
        Btn("Try again", {
            scope.launch {
                Tutorials.loaded = false
                Tutorials.load()
            }
        }, primary = false)
        return
    }
    if (Tutorials.offline) {
        Txt("Offline \u2014 showing the lessons saved on this device.", 11.sp, C.warn)
        Spacer(Modifier.height(8.dp))
    }
    // With no categories, one untitled group with key "" stands for all topics.
    val cats = Tutorials.cats.ifEmpty { listOf("" to "") }
    val openMap = remember { mutableStateMapOf<String, Boolean>() }
    var first = true
    for ((key, name) in cats) {
        // An empty key matches every topic; otherwise a topic whose cat is not listed in cats is
        // not shown at all.
        val list = Tutorials.topics.filter { key.isEmpty() || it.cat == key }
        if (list.isEmpty()) continue
        // Untitled groups are always open; otherwise the first group and any
        // group with updated lessons start open until toggled.
        val isOpen = if (name.isNotBlank()) {
            // An explicit toggle in openMap wins over the defaults.
            openMap[key] ?: if (first) true else list.any { Tutorials.status(it) == 2 }
        } else true
        if (name.isNotBlank()) {
            val dn = list.count { Tutorials.status(it) == 1 }
            // Flips the stored state of this group only.
            val toggle = remember(key, isOpen) { { openMap[key] = !isOpen } }
            FocusBox(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), toggle) { focused ->
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Txt(name, 14.sp, if (focused) Color(0xFF111122) else C.text, FontWeight.Bold,
                        modifier = Modifier.weight(1f), maxLines = 1)
                    Txt(
                        if (dn == list.size) "\u2713 All done" else "$dn / ${list.size}",
                        11.sp,
                        if (dn == list.size) C.ok else if (focused) Color(0xFF444466) else C.muted,
                        FontWeight.Medium, maxLines = 1
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon2(if (isOpen) Ic.up else Ic.down, if (focused) Color(0xFF111122) else C.muted, 20.dp)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        if (isOpen) {
            Column(Modifier.padding(start = if (name.isBlank()) 0.dp else 8.dp)) {
                for (t in list) {
                    TopicRow(t, busy == t.id, {
                        // Guards against starting a second prepare while one is running.
                        if (busy != null) return@TopicRow
                        busy = t.id
                        scope.launch {
                            val json = Tutorials.prepare(t)
                            // Cleared before the result is checked, so a failure also frees the
                            // list.
                            busy = null
                            if (json == null) {
                                Nav.toast = "Connect to the internet to open this lesson for the first time."
                            } else {
                                playing = t to json
                            }
                        }
                    })
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Empty groups continue before this line, so "first" means the first group that has
        // lessons.
        first = false
    }
    Spacer(Modifier.height(6.dp))
    // Handled by Welcome.reopen.
    Btn("Show the welcome message again", { Welcome.reopen() }, primary = false)
    playing?.let { (t, json) ->
        LessonDialog(t, json, remember { { playing = null } })
    }
}

// Quotes a string as a JS literal, also escaping the line separators JSON allows.
private fun js(s: String): String =
    JSONObject.quote(s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

/**
 * Examples: 45 gives "45s", 90 gives "1:30", 605 gives "10:05".
 */
private fun mmss(secs: Int): String =
    if (secs < 60) "${secs}s" else "${secs / 60}:" + "%02d".format(secs % 60)

/**
 * Unknown or empty names fall back to violet.
 */
private fun tint(name: String): Color = when (name) {
    "ok" -> C.ok
    "bad" -> C.bad
    "cyan" -> C.cyan
    "warn" -> C.warn
    else -> C.violet
}
