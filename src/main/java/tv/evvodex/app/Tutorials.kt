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

object Tutorials {

    private val root by lazy { File(AmpApp.ctx.cacheDir, "tut").apply { mkdirs() } }
    private val audioDir by lazy { File(root, "audio").apply { mkdirs() } }
    private val lessonDir by lazy { File(root, "lessons").apply { mkdirs() } }
    private val catFile by lazy { File(root, "catalog.json") }

    var topics by mutableStateOf<List<Topic>>(emptyList())
    var cats by mutableStateOf<List<Pair<String, String>>>(emptyList())
    var loaded by mutableStateOf(false)
    var offline by mutableStateOf(false)
    /**
     * Stays empty until parse runs.
     */
    var base = ""
        private set
    private var ver by mutableStateOf(0)

    // Names shown on the card are trimmed and capped at 60 characters so a long title can't break the layout.
    private fun clean(s: String) = s.trim().take(60)

    /* Snapshot of what this device can show: channels with their current programme, live groups, channel total,
       newest movies and shows, provider and device names. Each part is skipped when too little qualifies; any
       failure returns whatever was collected so far. */
    fun liveData(): JSONObject {
        val o = JSONObject()
        try {
            data class Cand(val c: Chan, val p: Prog?, val score: Int)
            // Locked categories and adult names are never shown.
            val lockedLive = CatPrefs.lockedIds("live"); val lockedVod = CatPrefs.lockedIds("vod"); val lockedSer = CatPrefs.lockedIds("series")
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
                // The loop ends only once both limits are met, so with fewer than 6 visible
                // channels every channel is scanned. Only visible channels count toward the 800.
                if (scanned >= 800 && cur.size >= 6) break
                if (!ok(ch)) continue
                scanned++
                val pr = runCatching { Epg.current(ch.ek) }.getOrNull()
                // A current programme is worth 2 and an http icon 1, so 3 is the best score. The
                // sort that follows keeps list order among equal scores.
                cur.add(Cand(ch, pr, (if (pr != null) 2 else 0) + (if (ch.icon.startsWith("http")) 1 else 0)))
            }
            val chosen = cur.sortedByDescending { it.score }.take(6)
            val chans2 = JSONArray(); for (x in chosen) {
                val jo = JSONObject().put("n", clean(x.c.name)).put("i", x.c.icon)
                val p = x.p
                if (p != null) {
                    // Programme times are in seconds, and Date takes milliseconds.
                    jo.put("p", clean(p.title)).put("t", "${df.format(Date(p.start * 1000))} – ${df.format(Date(p.end * 1000))}")
                    // Percent of the programme already aired, held between 5 and 95. For example,
                    // start 1000, end 4600 and now 2800 give 50. This assumes now is in the same
                    // seconds as start and end.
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
            if (mv.size >= 6) { val a = JSONArray(); for (v in mv) a.put(JSONObject().put("n", clean(v.name)).put("i", v.icon)); o.put("movies", a) }
            val sh = Repo.shows.asSequence()
                .filter { it.cat !in lockedSer && !CatPrefs.isAdultName(it.name) && it.icon.startsWith("http") }
                .sortedByDescending { it.added }.take(6).toList()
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
        // Lesson and audio paths are appended directly to base, so the fallback ends in a slash.
        base = o.optString("base").takeIf { it.isNotBlank() } ?: Cfg.panel + "/tutorials/"
        val me = if (Env.tv) "tv" else "ph"
        val list = ArrayList<Topic>()
        val ls = o.optJSONArray("lessons") ?: JSONArray()
        for (i in 0 until ls.length()) {
            val t = ls.optJSONObject(i) ?: continue
            val devs = t.optJSONArray("devices")
            // Without a "devices" list, the lesson is offered to both kinds.
            var show = devs == null
            if (devs != null) for (j in 0 until devs.length()) if (devs.optString(j) == me) show = true
            val req = t.optJSONArray("requires")
            // A missing required feature hides the lesson even when the device kind matches.
            if (req != null) for (j in 0 until req.length()) if (!Repo.feature(req.optString(j))) show = false
            if (!show) continue
            val tryo = t.optJSONObject("tryit")
            list.add(Topic(t.optString("id"), t.optString("title"), t.optString("sub"), t.optString("glyph").ifBlank { "★" }, t.optString("color"), t.optString("cat"), t.optInt("secs", 30), t.optString("rev"), tryo?.optString("label") ?: "", tryo?.optString("action") ?: "", t.optBoolean("custom", false)))
        }
        val co = o.optJSONArray("cats") ?: JSONArray()
        val c2 = ArrayList<Pair<String, String>>()
        for (i in 0 until co.length()) { val t = co.optJSONObject(i) ?: continue; c2.add(t.optString("k") to t.optString("n")) }
        cats = c2
        topics = list
    }

    /* Fetches the catalog and caches it on disk; when that fails, falls back to the cached copy and marks offline. */
    suspend fun load() {
        var j: JSONObject? = null
        try {
            j = if (Store.own) Net.panel("tutorials/pub?uid=${Cfg.uid}", auth = false) else Net.panel("tutorials")
            // The write sits inside the try, so a failed write also takes the offline path.
            withContext(Dispatchers.IO) { catFile.writeText(j.toString()) }
            offline = false
        } catch (_: Exception) {
            offline = true
            j = withContext(Dispatchers.IO) { runCatching { JSONObject(catFile.readText()) }.getOrNull() }
        }
        // When neither the network nor the cache gives a catalog, the previous topics stay and
        // loaded still becomes true.
        j?.let { parse(it) }
        loaded = true
    }

    /* Returns the lesson JSON, cached per id and revision. Steps for this device kind get their audio downloaded and
       pointed at the local host; the other kind's audio is cleared. Null when the lesson can't be had. */
    suspend fun prepare(t: Topic): String? = withContext(Dispatchers.IO) {
        val safe = t.id.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val rev = t.rev.replace(Regex("[^A-Za-z0-9_-]"), "_")
        // The cache key includes the revision, so a new revision misses the cache and is
        // refetched.
        val f = File(lessonDir, "$safe-$rev.json")
        var raw = if (f.exists() && f.length() > 0) f.readText() else null
        if (raw == null) {
            raw = try {
                if (t.custom) {
                    if (Store.own) Net.panel("tutorials/pub-lesson?uid=${Cfg.uid}&id=${t.id}", auth = false).toString()
                    else Net.panel("tutorials/lesson?id=${t.id}").toString()
                }
                else Net.getText("${base}lessons/${t.id}.json")
            } catch (_: Exception) { null }
            // Other revisions of this lesson are removed before the new one is written. A failed
            // write is ignored, and the fetched text is still used.
            if (raw != null) { lessonDir.listFiles()?.forEach { if (it.name.startsWith("${t.id}-")) it.delete() }; runCatching { f.writeText(raw) } }
        }
        if (raw == null) return@withContext null
        val lesson = JSONObject(raw)
        val lang = if (Env.tv) "tv" else "ph"
        trimCache()
        for (key in listOf("tv", "ph")) {
            val st = lesson.optJSONArray(key) ?: continue
            // The other kind's audio is blanked so the player never requests a file that was not
            // fetched.
            if (key != lang) { for (i in 0 until st.length()) st.getJSONObject(i).put("audio", ""); continue }
            // All of this kind's audio downloads in parallel, and the lesson is returned only
            // after every step has finished. Each task edits only its own step object.
            coroutineScope { (0 until st.length()).map { i -> async { fetchAudio(st, i) } }.awaitAll() }
        }
        lesson.toString()
    }

    // Past 40 MB of cached audio, the older half is deleted.
    private fun trimCache() {
        val files = audioDir.listFiles() ?: return
        // For example, ten files totalling 45 MB lose the five oldest by modification time. With a
        // single file, size / 2 is 0, so nothing is deleted.
        if (files.sumOf { it.length() } > 40_000_000L) files.sortedBy { it.lastModified() }.take(files.size / 2).forEach { it.delete() }
    }

    private fun fetchAudio(st: JSONArray, i: Int) {
        val step = st.getJSONObject(i)
        val url = step.optString("audio").takeIf { it.isNotBlank() } ?: return
        // The file name is the last path segment with the same character mapping intercept uses.
        // URLs ending in the same segment share one file.
        val name = url.substringAfterLast('/', url).replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = File(audioDir, name)
        // A non-empty file already on disk is reused. Download errors are swallowed.
        if (!out.exists() || out.length() == 0L) runCatching { download("${base}$url", out) }
        // The step now points at HOST, which intercept answers from audioDir. A failed download
        // leaves the audio empty.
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
            if (!part.renameTo(out)) throw IOException("rename")
        } finally { if (part.exists()) part.delete() }
    }

    fun doneRev(id: String): String? = Store.sp.getString("tutdone_$id", null)

    // 0 = not done, 1 = done at the current revision, 2 = done at an older revision.
    fun status(t: Topic): Int {
        // Read so that observers refresh after markDone.
        ver
        val d = doneRev(t.id) ?: return 0
        return if (d == t.rev) 1 else 2
    }

    /**
     * Lessons done at an older revision are not counted.
     */
    fun doneCount() = topics.count { status(it) == 1 }

    fun markDone(id: String) {
        // An unknown id is ignored. The topic's current revision is what gets stored.
        val t = topics.find { it.id == id } ?: return
        Store.sp.edit().putString("tutdone_$id", t.rev).apply()
        // Bumping ver makes readers of status recompose.
        ver++
    }

    fun tryIt(action: String) {
        // An action has the form "op:arg", and with no colon arg is empty. For example, "tab:2"
        // opens tab 2, while a non-numeric arg opens tab 0. Unknown ops do nothing.
        val op = action.substringBefore(':')
        val arg = action.substringAfter(':', "")
        when (op) {
            "tab" -> { Nav.detail = null; Nav.tab = arg.toIntOrNull() ?: 0 }
            "search" -> { Nav.detail = null; Nav.tab = 0 }
            "settings" -> { if (Nav.play != null) Nav.closePlayer(4); Nav.detail = null; Nav.settingsPage = arg; Nav.tab = 4 }
        }
    }

    /**
     * The .invalid top-level domain never resolves, so only intercept can answer requests to this
     * host.
     */
    const val HOST = "amp-tutorials.invalid"

    /* Serves the player assets and cached audio on HOST. Other hosts are blocked, except GET requests for images
       over http(s), which are left to the WebView. */
    fun intercept(req: WebResourceRequest): WebResourceResponse? {
        val url = req.url
        if (url.host != HOST) {
            // Returning null lets the WebView load the image itself. Everything else off HOST gets
            // an empty 403.
            if ((url.scheme == "https" || url.scheme == "http") && req.method == "GET" &&
                req.requestHeaders?.any { it.key.equals("Accept", true) && it.value.contains("image/") } == true
            ) return null
            return resp(403, "text/plain", null)
        }
        return try {
            val p = url.path ?: "/"
            when {
                p == "/player.html" -> resp(200, "text/html", AmpApp.ctx.assets.open("tutorials/player.html"))
                p == "/tut.eng" -> resp(200, "application/javascript", AmpApp.ctx.assets.open("tutorials/tut.eng"))
                p == "/tut.css" -> resp(200, "text/css", AmpApp.ctx.assets.open("tutorials/tut.css"))
                p.startsWith("/audio/") -> {
                    val name = p.removePrefix("/audio/").replace(Regex("[^A-Za-z0-9._-]"), "_")
                    val f = File(audioDir, name)
                    if (f.exists()) resp(200, "audio/mpeg", f.inputStream()) else resp(404, "text/plain", null)
                }
                else -> resp(404, "text/plain", null)
            }
        } catch (_: Exception) { resp(404, "text/plain", null) }
    }

    /**
     * Every non-200 code, 403 included, carries the "Not found" reason. The body is never null.
     */
    private fun resp(code: Int, mime: String, body: InputStream?) =
        WebResourceResponse(mime, "utf-8", code, if (code == 200) "OK" else "Not found", mapOf("Cache-Control" to "no-store"), body ?: ByteArrayInputStream(ByteArray(0)))
}
