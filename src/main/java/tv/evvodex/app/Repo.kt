/*
 * Holds the signed-in session and the selected playlist's live, movie and series lists as Compose
 * state, and loads those lists. applySession picks the active system and builds one Xtream client
 * per section. loadLive, loadMovies and loadShows go through obtain, which serves the copy kept in
 * mem, joins a load already running in loads, or starts a new one in the object's scope. show then
 * copies the result into the observable fields, but only while it still belongs to the current
 * client. Downloads are parsed once, and movie and series lists are mirrored to a binary file that
 * build reads back while it still matches the download. Login, own-playlist management, feature
 * flags, favourites and title matching all work on the same session.
 */
package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

object Repo {
    /**
     * Upper bound on systems in an own-playlist session, checked by addOwn before any network
     * call.
     */
    const val MAX_OWN = 8

    /**
     * Main.immediate starts launched work at once when already on the main thread, and
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var xt: Xtream? = null
    /**
     * Replaced by applySession and by addOwn; prefetchLater, liveSources and the session-switching
     * code read it.
     */
    var session: Session? = null

    /**
     * The selected system, written last in applySession so observers see it only after the three
     * clients are set.
     */
    var sys: Sys? by mutableStateOf(null)
    /**
     * One client per section of the selected system, or null when the system has no such section
     * or service.
     */
    var xtLive: Xtream? = null
    var xtVod: Xtream? = null
    var xtSeries: Xtream? = null

    /**
     * Filled by show and emptied by clear; channels, movies and shows follow the same rule.
     */
    var liveCats: List<Cat> by mutableStateOf(emptyList())
    var channels: List<Chan> by mutableStateOf(emptyList())
    /**
     * Item count per category id, computed in build from every item's category.
     */
    var liveCount: Map<String, Int> by mutableStateOf(emptyMap())

    /**
     * Plain field rather than state, written by show and clear in the same step as channels.
     */
    var liveByCat: Map<String, List<Chan>> = emptyMap()

    /**
     * The at stamp of the shown live lists, or 0 after clear.
     */
    var liveAt by mutableLongStateOf(0L)

    var vodCats: List<Cat> by mutableStateOf(emptyList())
    var movies: List<Vod> by mutableStateOf(emptyList())
    var vodCount: Map<String, Int> by mutableStateOf(emptyMap())

    var seriesCats: List<Cat> by mutableStateOf(emptyList())
    var shows: List<Show> by mutableStateOf(emptyList())
    var seriesCount: Map<String, Int> by mutableStateOf(emptyMap())

    var refreshing by mutableIntStateOf(0)

    /**
     * The key of the client whose lists are currently shown, so liveReady, vodReady and loadEpg
     * can tell current lists from leftovers after a switch.
     */
    internal var liveKey = ""; internal var vodKey = ""; internal var seriesKey = ""

    /**
     * Null until loadConfig succeeds; feature treats a missing config as every server flag being
     * off.
     */
    var config: JSONObject? = null
    /**
     * Features that feature() turns off for viewers using their own playlist.
     */
    private val needsAccount = setOf("requests", "channel_report")

    /**
     * Keys that also require Profiles.canReport in feature().
     */
    private val reportKeys = setOf("requests", "channel_report", "bug_report", "feature_request")

    /**
     * One section's recipe: kind is the cache-key suffix, the two actions name the category and
     * item downloads, parse reads items and catOf gives an item's category id.
     */
    class Sec<T>(val kind: String, val catAction: String, val itemAction: String,
                 val parse: (File) -> List<T>, val catOf: (T) -> String) {
        // Read from Store on every access, so a changed refresh setting applies to the next
        // staleness check.
        val ttl: Long get() = Store.refreshMs
    }

    /**
     * Shared by obtain, fetch and build; the cache key is the client key plus "_" plus kind, for
     * example "<key>_vod".
     */
    internal val LIVE = Sec("live", "get_live_categories", "get_live_streams", LiveLoader, LiveCategory)
    internal val VOD = Sec("vod", "get_vod_categories", "get_vod_streams", VodLoader, VodCategory)
    internal val SER = Sec("series", "get_series_categories", "get_series", SeriesLoader, SeriesCategory)

    // access order, so the least recently used lists come first
    internal val mem = LinkedHashMap<String, Lists<*>>(8, 0.75f, true)
    /**
     * Loads in progress per cache key, so concurrent obtain calls for one key share a single
     * Deferred.
     */
    internal val loads = HashMap<String, Deferred<Lists<*>>>()

    /**
     * Keys with a background refresh pending; refreshBg adds to it and returns early when the key
     * is already present.
     */
    internal val refreshingKeys = HashSet<String>()

    /**
     * Start time of this object; settle never returns before 45 seconds have passed since it.
     */
    private val openedAt = System.currentTimeMillis()

    /**
     * Allows at most three short-guide requests to run at once in shortEpg.
     */
    private val epgSlots = Semaphore(3)

    /**
     * Kept so startTicker can tell whether a ticker is still active.
     */
    private var ticker: Job? = null
    private var prefetchJob: Job? = null
    internal val prefetched = HashSet<String>()

    /**
     * Bumped by toggleFav; favs reads it so composables that show favourites recompose after a
     * change.
     */
    var favVer by mutableIntStateOf(0)

    /**
     * Keys are compact names, so matchChannels finds them with compact(n): "FS1" becomes "fs1" and
     * adds "fox sports 1" as another key.
     */
    private val alias = mapOf(
            "fs1" to "fox sports 1", "fs2" to "fox sports 2", "cbssn" to "cbs sports network",
            "espnu" to "espn university", "espnews" to "espn news", "nbcsn" to "nbc sports network",
            "btn" to "big ten network",
    )
    /**
     * Matches any [...] or (...) group, which compact replaces with a space before stripping
     * non-alphanumerics.
     */
    private val reBr = Regex("\\[[^\\]]*]|\\([^)]*\\)")
    private val reAlnum = Regex("[^a-z0-9]+")

    /**
     * The ticker starts first and only once, while the channel warm-up, VOD preload, config fetch
     * and IO sweep run as separate coroutines. Calling warmUp again starts another preload and
     * sweep but not a second ticker.
     */
    fun warmUp() {
        startTicker()
        Sync.onStart()
        // Channels, then the guide (WarmUp.kt); a failure is ignored here.
        scope.launch { runCatching { tv.evvodex.app.warmUp() } }
        preloadVod()
        scope.launch {
            loadConfig()
        }
        scope.launch(Dispatchers.IO) {
            Epg.prune()
            warmUpSweep()
        }
    }

    /**
     * Checks only for the saved live items download of the active live client, not for lists held
     * in memory.
     */
    fun hasSavedLive(): Boolean {
        val x = xtLive ?: return false
        return Disk.cached("${x.key}_live_items") != null
    }

    /** Resumes the last watched live channel (PlayChannel.kt). */
    suspend fun playSavedLive() = launchLastChannel()

    // waits while playback is still starting, up to four minutes
    suspend fun settle() {
        // Polls every 2 s. The loop exits once 45 s have passed since openedAt and no player is
        // stuck starting, meaning a player exists, is not playing and has no error. Called 10 s
        // after start with nothing playing, it returns after about 35 s. With playback stuck
        // starting, it returns at the 240 s deadline.
        val giveUp = System.currentTimeMillis() + 240_000
        while (System.currentTimeMillis() < giveUp) {
            val early = Player.current != null && !Player.playing && Player.error.isEmpty()
            val enough = System.currentTimeMillis() - openedAt >= 45_000
            if (enough && !early) break
            delay(2_000)
        }
    }

    /**
     * A failed request returns early and keeps the previous config. The second try keeps a
     * preference write failure from escaping.
     */
    suspend fun loadConfig() {
        val r = try {
            Net.panel("config?uid=${Cfg.uid}", auth = false)
        } catch (_: Exception) {
            return
        }
        try {
            config = r
            // Stores true only when features.ratings is true; a missing features object or flag
            // stores false.
            Store.sp.edit().putBoolean("rt_on", config?.optJSONObject("features")?.optBoolean("ratings", false) == true).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Reuses the shown channels only for the active live client with a non-empty list; any other
     * client goes through obtain and may download.
     */
    suspend fun liveOf(x: Xtream): List<Chan> =
        if (x.key == xtLive?.key && channels.isNotEmpty()) channels else obtain(x, LIVE).items

    private fun prefetchLater() {
        // Only one prefetch runs at a time, and nothing starts without a session.
        if (prefetchJob?.isActive == true) return
        val sys = session ?: return
        // Other playlists' live lists and the active VOD/series lists, on unmetered networks only
        // (PrefetchLaterCoroutine.kt).
        prefetchJob = scope.launch { prefetchLaterCoroutine(sys) }
    }

    suspend fun loadLive(bust: Boolean = false) {
        val x = xtLive ?: return
        // If the active live client changed while obtain ran, show ignores the result, but it
        // stays cached in mem.
        show(x, "live", obtain(x, LIVE, bust))
        prefetchLater()
    }

    /**
     * Returns the launched Job; nothing here guards against a second preload.
     */
    private fun preloadVod() = scope.launch {
        preloadVodLoop()
    }

    suspend fun loadMovies(bust: Boolean = false) {
        val x = xtVod ?: return
        val r = obtain(x, VOD, bust)
        show(x, "vod", r)
    }

    suspend fun loadShows(bust: Boolean = false) {
        val x = xtSeries ?: return
        val r = obtain(x, SER, bust)
        show(x, "series", r)
    }

    fun cleanServer(server: String): String {
        var u = server.trim().replace(" ", "")
        if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) u = "http://$u"
        u = u.substringBefore("?").substringBefore("#")

        for (sfx in listOf("/player_api.php", "/get.php", "/xmltv.php", "/panel_api.php", "/portal.php")) {
            val i = u.indexOf(sfx, ignoreCase = true)
            if (i > 8) {
                u = u.substring(0, i)
            }
        }
        u = u.trimEnd('/')
        return u
    }

    // tries the address as given, then with the other scheme; returns the one that answered
    private suspend fun verifyOwn(server: String, user: String, pass: String): String {
        val base = cleanServer(server)
        val other = if (base.startsWith("https://", true)) "http://" + base.substring(8) else "https://" + base.substring(7)
        var body = ""
        var used = base
        var err: ApiErr? = null
        // The first address that answers wins and clears err. Only the first failure's message is
        // kept, so the error shown describes the address as typed.
        for (root in listOf(base, other)) {
            try {
                body = Net.getText(root + "/player_api.php?username=" + URLEncoder.encode(user, "UTF-8") +
                        "&password=" + URLEncoder.encode(pass, "UTF-8"))
                used = root
                err = null
                break
            } catch (e: ApiErr) {
                if (err == null) {
                    // Code "http" means the server replied with an error status, which is passed
                    // on; any other failure counts as unreachable.
                    err = if (e.code == "http") {
                        ApiErr("The server answered \"${e.msg}\". Check the address and port.", "bad_server", e.status)
                    } else {
                        ApiErr("Can't reach that server. Check the address and your connection.", "offline")
                    }
                }
            } catch (e: Exception) {
                if (err == null) err = ApiErr("Can't reach that server. Check the address and your connection.", "offline")
            }
        }
        // Throws only when both schemes failed.
        err?.let { throw it }
        // The body must be a JSON object with a user_info object, and that object's auth must read
        // "1"; otherwise the login is refused.
        val info = try { JSONObject(body).optJSONObject("user_info") } catch (_: Exception) { null }
        if (info == null) {
            throw ApiErr("That address did not answer like a playlist server. Check it and try again.", "bad_server")
        }
        if (info.optString("auth") != "1") {
            throw ApiErr("The username or password was not accepted.", "bad_login")
        }
        return used
    }

    /**
     * Works on the stored session JSON and only in own mode. The cap is checked before verifyOwn,
     * so a full list never contacts the server.
     */
    suspend fun addOwn(server: String, user: String, pass: String, name: String): Session {
        if (!Store.own) {
            throw ApiErr("Adding playlists is only for viewers who signed in with their own playlist.", "not_own")
        }
        val j = JSONObject(Store.sessionJson)
        val services = j.optJSONArray("services") ?: JSONArray()
        val systems = j.optJSONArray("systems") ?: JSONArray()
        if (systems.length() >= MAX_OWN) {
            throw ApiErr("You can keep up to 8 playlists. Remove one first.", "too_many")
        }
        val url = verifyOwn(server, user, pass)
        // Duplicate means the same server, compared without a trailing slash and ignoring case,
        // and exactly the same username.
        if (services.objs().any { it.str("server").trimEnd('/').equals(url, ignoreCase = true) && it.str("username") == user }) {
            throw ApiErr("That playlist is already added.", "dup")
        }
        // New id is the largest existing service id plus one, so ids 1 and 3 give 4; with no
        // services it is 1.
        val id = (services.objs().maxOfOrNull { it.optInt("id") } ?: 0) + 1
        var label = name.trim().take(40)
        // Names are cut to 40 characters, and a blank name becomes "Playlist N" with N one more
        // than the current system count.
        if (label.isBlank()) label = "Playlist ${systems.length() + 1}"
        services.put(ownSvc(id, label, url, user, pass))
        systems.put(JSONObject().put("id", "own$id").put("name", label)
                .put("sections", JSONObject().put("live", id).put("vod", id).put("series", id)))
        j.put("services", services).put("systems", systems)
        Store.sessionJson = j.toString()
        // Only session is replaced; applySession is not called, so the selected system and its
        // clients stay as they were.
        return Session.parse(j).also { session = it }
    }

    /**
     * Builds a new session with one service (id 1) and one system "own" and makes it active. The
     * blank token together with own lets resume restore it without a network call.
     */
    suspend fun loginOwn(server: String, user: String, pass: String): Session {
        val url = verifyOwn(server, user, pass)
        val sections = JSONObject().put("live", 1).put("vod", 1).put("series", 1)
        val j = JSONObject().put("token", "").put("client", JSONObject().put("name", user))
                .put("services", JSONArray().put(ownSvc(1, "My playlist", url, user, pass)))
                .put("systems", JSONArray()
                        .put(JSONObject().put("id", "own").put("name", "My playlist").put("sections", sections)))
        Store.token = ""
        Store.own = true
        Store.sessionJson = j.toString()
        val s = Session.parse(j)
        applySession(s)
        return s
    }

    suspend fun login(code: String): Session {
        val body = JSONObject().put("code", code).put("device_id", Store.deviceId)
                .put("platform", Env.platform).put("nickname", Env.nickname)
                .put("app_version", "1.5.8")
                .put("hw", DeviceIds.hw).put("mac", DeviceIds.mac)
        // The reply goes through accept, which stores the token and session and switches to
        // managed mode.
        return accept(Net.panel("login", "POST", body, false))
    }

    /**
     * Refuses outside own mode, when fewer than two systems exist so the last one stays, or when
     * the id is unknown.
     */
    fun removeOwn(sysId: String): Boolean {
        if (!Store.own) return false
        val j = JSONObject(Store.sessionJson)
        val systems = (j.optJSONArray("systems") ?: JSONArray()).objs()
        if (systems.size < 2) return false
        if (systems.none { it.str("id") == sysId }) return false
        val left = systems.filter { it.str("id") != sysId }
        // Collects every service id still referenced by a remaining system's non-null sections,
        // skipping null sections through isNull.
        val usedIds = left.flatMap { one ->
            listOf("live", "vod", "series").mapNotNull { k ->
                one.optJSONObject("sections")?.takeIf { !it.isNull(k) }?.optInt(k)
            }
        }.toSet()
        // Services no remaining system references are dropped. A service shared with a kept system
        // survives.
        val services = (j.optJSONArray("services") ?: JSONArray()).objs().filter { it.optInt("id") in usedIds }
        j.put("systems", JSONArray(left)).put("services", JSONArray(services))
        Store.sessionJson = j.toString()
        if (Store.systemId == sysId) Store.systemId = left.first().str("id")
        val s = Session.parse(j)
        val wasActive = sys?.id == sysId
        applySession(s)
        // When the removed system was displayed, cached lists of the new clients are shown at once
        // and missing ones are cleared, so the old playlist's lists never stay on screen.
        if (wasActive) {
            for ((kind, x) in listOf("live" to xtLive, "vod" to xtVod, "series" to xtSeries)) {
                val r = if (x != null) mem[x.key + "_" + kind] else null
                if (x != null && r != null) {
                    show(x, kind, r)
                    continue
                }
                clear(kind)
            }
            Epg.select(xtLive?.key ?: "")
            scope.launch {
                runCatching { removeOwnTask() }
                runCatching { loadMovies() }
                runCatching { loadShows() }
            }
        }
        return true
    }

    /**
     * Playback stops only when no play screen is open. The system is stored first so applySession
     * selects it.
     */
    fun switchSystem(id: String) {
        if (id == sys?.id) return
        if (Nav.play == null) Player.stop()
        Store.systemId = id
        session?.let { applySession(it) }
        // Lists cached in mem appear at once, other sections are cleared, and the background tasks
        // then load whatever is missing.
        for ((kind, x) in listOf("live" to xtLive, "vod" to xtVod, "series" to xtSeries)) {
            val r = if (x != null) mem[x.key + "_" + kind] else null
            if (x != null && r != null) {
                show(x, kind, r)
                continue
            }
            clear(kind)
        }
        Epg.select(xtLive?.key ?: "")
        scope.launch {
            runCatching { tv.evvodex.app.switchSystem() }
            runCatching { loadMovies() }
            runCatching { loadShows() }
        }
    }

    /**
     * "direct" is always on, and "own" and "managed" follow the session mode. Every other key also
     * needs the server flag in config.features, which is false when config is null.
     */
    fun feature(k: String): Boolean = when (k) {

        "direct" -> true
        "profiles" -> Profiles.shown("profiles")
        "own" -> Store.own
        "managed" -> !Store.own

        in reportKeys ->
            Profiles.canReport && !(Store.own && k in needsAccount) &&
                    !(Store.own && Cfg.baked && (k == "bug_report" || k == "feature_request")) &&
                    (config?.optJSONObject("features")?.optBoolean(k, false) ?: false)
        else -> {

            !(Store.own && k in needsAccount) &&
                    (config?.optJSONObject("features")?.optBoolean(k, false) ?: false)
        }
    }

    /**
     * Each name is used together with its alias when compact(name) has one.
     */
    fun matchChannels(names: List<String>, limit: Int = 10): List<Chan> {
        if (names.isEmpty()) return emptyList()
        val keys = names.flatMap { n -> listOf(n) + (alias[compact(n)]?.let { listOf(it) } ?: emptyList()) }
        val kt = keys.map { chanTokens(it) }
        // Compact keys shorter than 4 characters are left out of compact matching; "fs1" is
        // dropped but its alias "foxsports1" stays.
        val kc = keys.map { compact(it) }.filter { it.length >= 4 }
        // Scores every channel of the shown live list, keeps those MatchChannelsFilter passes and
        // returns at most limit, best score first.
        return channels.asSequence()
                .map { c -> c to matchScore(c, kt, kc) }
                .filter(MatchChannelsFilter)
                .sortedByDescending { it.second }
                .take(limit).map(MatchChannelsMap).toList()
    }

    /**
     * Brand settings are applied before parsing. The session is then marked managed, and its token
     * and raw JSON are saved before it is applied.
     */
    fun accept(j: JSONObject): Session {
        j.optJSONObject("brand")?.let { Cfg.applyBrand(it) }
        val a = Session.parse(j)
        Store.own = false
        Store.token = a.token
        Store.sessionJson = j.toString()
        applySession(a)
        return a
    }

    /**
     * Builds a client only for sections whose service id resolves in the session. When the session
     * has no systems, all three clients become null.
     */
    fun applySession(s: Session) {
        fun x(id: Int?): Xtream? = s.svc(id)?.let { Xtream(it) }
        session = s
        // The stored system id is honoured when it still exists, otherwise the first system is
        // taken and its id is written back.
        val sys = s.systems.firstOrNull { it.id == Store.systemId } ?: s.systems.firstOrNull()
        if (sys != null) Store.systemId = sys.id
        xtLive = x(sys?.live)
        xtVod = x(sys?.vod)
        xtSeries = x(sys?.series)
        this.sys = sys
    }

    /**
     * Returns false only when there is no token and no saved own session. Own sessions are
     * restored from storage without the network.
     */
    suspend fun resume(): Boolean {
        if (Store.token.isBlank()) {
            if (Store.own && Store.sessionJson.isNotBlank()) {
                applySession(Session.parse(JSONObject(Store.sessionJson)))
                return true
            }
            return false
        }
        try {
            val j = Net.panel("session")
            accept(j)
        } catch (e: ApiErr) {
            // When offline, a saved session is used as is. Status 401 or 403 signs out before
            // rethrowing, and every other error is rethrown as well.
            if (e.code == "offline" && Store.sessionJson.isNotBlank()) {
                applySession(Session.parse(JSONObject(Store.sessionJson)))
            } else {
                if (e.status == 401 || e.status == 403) Store.signOut()
                throw e
            }
        }
        return true
    }

    /**
     * The active live client comes first under the system's name. Every other system's live
     * service is added once, and services shared between systems appear under the first name.
     */
    fun liveSources(): List<Pair<String, Xtream>> {
        val sys = session ?: return emptyList()
        val out = mutableListOf<Pair<String, Xtream>>()
        xtLive?.let { out += ((this.sys?.name ?: "Playlist") to it) }
        for (sysOne in sys.systems) {
            val svc = sys.svc(sysOne.live) ?: continue
            val x = Xtream(svc)
            if (out.none { it.second.key == x.key }) out += sysOne.name to x
        }
        return out
    }

    /**
     * Writes an int byte length, then the UTF-8 bytes, avoiding the 65535-byte limit of writeUTF;
     * the str reader below must match.
     */
    private fun str(o: DataOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8); o.writeInt(b.size); o.write(b)
    }

    /**
     * "k_items.json.gz" becomes "k_items.bin". A path without that ending just gets ".bin"
     * appended.
     */
    private fun binFile(file: File): File = File(file.path.removeSuffix(".json.gz") + ".bin")

    // the binary copy is only used while it still matches the download's time and size
    private fun <T> binRead(sec: Sec<T>, file: File): List<T>? {
        // Live lists never use a binary copy and are always parsed.
        if (sec.kind == "live") return null
        val b = binFile(file); if (!b.exists()) return null
        return try {
            DataInputStream(b.inputStream().buffered(1 shl 17)).use { i ->
                if (i.readInt() != 0x414D5002) return null
                if (i.readUTF() != sec.kind) return null
                if (i.readLong() != file.lastModified()) return null
                if (i.readLong() != file.length()) return null
                val n = i.readInt(); val r = ArrayList<T>(n)
                // Field order must match binWrite exactly. A stored year of 0 is read back as
                // null, since binWrite stores a null year as 0.
                if (sec.kind == "vod") for (k in 0 until n) {
                    @Suppress("UNCHECKED_CAST")
                    r.add(Vod(i.readInt(), str(i), str(i), str(i), i.readDouble(), str(i), i.readLong(),
                            i.readInt().takeIf { it != 0 }, str(i)) as T)
                } else for (k in 0 until n) {
                    @Suppress("UNCHECKED_CAST")
                    r.add(Show(i.readInt(), str(i), str(i), str(i), i.readDouble(), i.readLong(),
                            i.readInt().takeIf { it != 0 }, str(i), str(i), str(i)) as T)
                }
                r
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun str(i: DataInputStream): String {
        val b = ByteArray(i.readInt()); i.readFully(b); return String(b, Charsets.UTF_8)
    }

    /**
     * Writes to a .tmp file and then moves it into place, so binRead never sees a half-written
     * copy under the real name. Any error is swallowed, and the next build simply parses again.
     */
    private fun <T> binWrite(sec: Sec<T>, file: File, list: List<T>) {
        if (sec.kind == "live") return
        try {
            val b = binFile(file); val tmp = File(b.path + ".tmp")
            DataOutputStream(tmp.outputStream().buffered(1 shl 17)).use { o ->
                o.writeInt(0x414D5002)
                o.writeUTF(sec.kind)
                // Records the source's time and size so a newer download makes this copy stale in
                // binRead.
                o.writeLong(file.lastModified())
                o.writeLong(file.length())
                o.writeInt(list.size)
                for (it in list) when (it) {
                    is Vod -> {
                        o.writeInt(it.id); str(o, it.name); str(o, it.icon); str(o, it.cat)
                        o.writeDouble(it.rating); str(o, it.ext); o.writeLong(it.added)
                        o.writeInt(it.year ?: 0); str(o, it.norm)
                    }
                    is Show -> {
                        o.writeInt(it.id); str(o, it.name); str(o, it.icon); str(o, it.cat)
                        o.writeDouble(it.rating); o.writeLong(it.added)
                        o.writeInt(it.year ?: 0); str(o, it.backdrop); str(o, it.norm); str(o, it.plot)
                    }
                }
            }
            if (!tmp.renameTo(b)) { tmp.copyTo(b); tmp.delete() }
        } catch (_: Throwable) { }
    }

    /**
     * The download finishes before the lists are built from the saved files on the IO dispatcher.
     */
    internal suspend fun <T> fetch(x: Xtream, sec: Sec<T>, key: String): Lists<T> {
        Diag.add("${sec.kind} list: DOWNLOADING from the provider")
        // New files are swapped in only when complete (FetchFilesCoroutine.kt).
        fetchFilesCoroutine(key, x, sec)
        return withContext(Dispatchers.IO) { buildFromDisk(sec, key) }
    }

    internal suspend fun fetchFiles(x: Xtream, sec: Sec<*>, key: String) {
        // Categories are downloaded before items, into files named from key with "_cats" and
        // "_items".
        withContext(Dispatchers.IO) {
            x.download(sec.catAction, Disk.file("${key}_cats"))
            x.download(sec.itemAction, Disk.file("${key}_items"))
        }
    }

    /**
     * Items come from the second file, through its binary copy or by parsing it and saving a copy.
     * Categories come from the first file.
     */
    internal fun <T> build(sec: Sec<T>, file: File, bin: File): Lists<T> {
        val t0 = System.currentTimeMillis()
        val fast = binRead(sec, bin)
        val items = fast ?: sec.parse(bin).also { binWrite(sec, bin, it) }
        Diag.add("${sec.kind} list: ${items.size} items ${if (fast != null)
            "from the fast saved copy" else "read from the saved download"} in ${System.currentTimeMillis() - t0} ms")
        val cnt = HashMap<String, Int>(); val bc = HashMap<String, MutableList<T>>()
        // A single pass gives both the per-category counts and the per-category item lists.
        for (it in items) { val c = sec.catOf(it); cnt[c] = (cnt[c] ?: 0) + 1; bc.getOrPut(c) { mutableListOf() }.add(it) }
        val cats = ArrayList<Cat>()
        // The at stamp is the items file's time, or 1 when that time is 0, so it never equals the
        // 0 that clear uses. A stamp of 1 is always stale, so the next obtain refreshes.
        if (!file.exists()) return Lists(cats, items, bin.lastModified().takeIf { it > 0 } ?: 1L, cnt, bc)
        // CategoryFilter gets the counts and collects into cats. A read error keeps whatever
        // categories were added before it.
        try {
            JList.read(file, CAT_KEYS, CategoryFilter(cnt, cats))
        } catch (_: Throwable) { }
        return Lists(cats, items, bin.lastModified().takeIf { it > 0 } ?: 1L, cnt, bc)
    }

    /**
     * Example: a list stamped 7,200,000 ms ago with a ttl of 3,600,000 ms is stale.
     */
    internal fun stale(at: Long, ttl: Long) = System.currentTimeMillis() - at > ttl

    internal fun <T> refreshBg(x: Xtream, sec: Sec<T>, key: String) {
        // HashSet.add returns false for a key already present, so a key gets only one pending
        // refresh.
        if (!refreshingKeys.add(key)) return
        // After playback settles; the guide follows a live refresh (RefreshBgTask.kt).
        scope.launch { refreshBgTask(key, x, sec) }
    }

    // keeps at most two other live lists in memory and no other list of the same kind otherwise
    internal fun keep(key: String, kind: String, r: Lists<*>) {
        // The key is removed first so it is not counted among the others and goes back in as the
        // most recent entry.
        mem.remove(key)
        // mem iterates in access order, so the filtered keys list the least recently used first.
        // With three other live lists, one is dropped before adding this one.
        val sameKind = mem.keys.filter { it.endsWith("_$kind") }
        if (sameKind.size > if (kind == "live") 2 else 0) {
            for (k in sameKind.take(sameKind.size - if (kind == "live") 2 else 0)) mem.remove(k)
        }
        mem[key] = r
    }

    /**
     * A result is shown only when it belongs to the current client of that kind. Late results from
     * a previous playlist are ignored but stay in mem.
     */
    internal fun show(x: Xtream, kind: String, r: Lists<*>) {
        when (kind) {
            "live" -> if (x.key == xtLive?.key) {
                @Suppress("UNCHECKED_CAST")
                liveCats = r.cats as List<Cat>; liveCount = r.counts; channels = r.items as List<Chan>
                @Suppress("UNCHECKED_CAST")
                liveByCat = r.byCat as Map<String, List<Chan>>
                liveAt = r.at; liveKey = x.key
            }
            "vod" -> if (x.key == xtVod?.key) {
                @Suppress("UNCHECKED_CAST")
                vodCats = r.cats as List<Cat>; vodCount = r.counts; movies = r.items as List<Vod>; vodKey = x.key
            }
            "series" -> if (x.key == xtSeries?.key) {
                @Suppress("UNCHECKED_CAST")
                seriesCats = r.cats as List<Cat>; seriesCount = r.counts; shows = r.items as List<Show>; seriesKey = x.key
            }
        }
    }

    internal fun clear(kind: String) {
        when (kind) {
            "live" -> {
                liveByCat = emptyMap(); liveCats = emptyList(); liveCount = emptyMap(); channels = emptyList()
                liveAt = 0L; liveKey = ""
            }
            "vod" -> {
                vodCats = emptyList(); vodCount = emptyMap(); movies = emptyList(); vodKey = ""
            }
            "series" -> {
                seriesCats = emptyList(); seriesCount = emptyMap(); shows = emptyList(); seriesKey = ""
            }
        }
    }

    /**
     * Example: "ESPN (HD) [US]" becomes "espn (hd) [us]", then "espn  " after the groups go, then
     * "espn".
     */
    internal fun compact(s: String): String = reAlnum.replace(reBr.replace(s.lowercase(), " "), "")

    /** How well channel c fits the keys: token overlap, or 0.8 for a compact-name hit (MatchChannelsScore.kt). */
    private fun matchScore(c: Chan, kt: List<Set<String>>, kc: List<String>): Double = MatchChannelsScore(kt, kc)(c).second

    /**
     * ApiErr passes through unchanged; every other exception becomes the generic offline error.
     */
    internal fun friendly(e: Exception): Exception =
        if (e !is ApiErr) ApiErr("Can't reach your provider right now. Check your connection and try again.", "offline") else e

    /**
     * An own playlist has no backup servers and an empty guide address, and shows all three
     * sections.
     */
    private fun ownSvc(id: Int, label: String, server: String, user: String, pass: String): JSONObject =
        JSONObject().put("id", id).put("label", label).put("server", server).put("backup_servers", JSONArray())
                .put("epg_url", "").put("username", user).put("password", pass).put("show_live", true)
                .put("show_vod", true).put("show_series", true)

    private fun startTicker() {
        // Only one ticker runs (StartTicker.kt: every 10 minutes stale lists and the guide), and
        // errors don't stop the loop.
        if (ticker?.isActive == true) return
        ticker = scope.launch { tv.evvodex.app.startTicker() }
    }

    private suspend fun <T> obtain(x: Xtream, sec: Sec<T>, bust: Boolean = false): Lists<T> {
        // A bust call skips the memory copy but still joins a load that is already running.
        val key = x.key + "_" + sec.kind
        if (!bust) {
            @Suppress("UNCHECKED_CAST")
            val cached = mem[key] as Lists<T>?
            if (cached != null) {
                // A stale copy is returned at once while a background refresh is started.
                if (stale(cached.at, sec.ttl)) refreshBg(x, sec, key)
                return cached
            }
        }
        val existing = loads[key]
        if (existing != null && existing.isActive) {
            @Suppress("UNCHECKED_CAST")
            return existing.await() as Lists<T>
        }
        // The load runs in the object's own scope, so it finishes and is kept even if this caller
        // is cancelled; other callers waiting on it still get the result.
        // A saved download is reused unless a fresh one was asked for; it is refreshed when stale,
        // and read again when the download fails (ObtainCoroutine.kt).
        val job = scope.async { obtainCoroutine(key, bust, x, sec) }
        loads[key] = job
        try {
            @Suppress("UNCHECKED_CAST")
            return job.await() as Lists<T>
        } finally {
            // Removes the entry only if it is still this job, so a newer load stored under the
            // same key is not dropped.
            if (loads[key] === job) loads.remove(key)
        }
    }

    suspend fun loadEpg(exact: Boolean = false) {
        val x = xtLive ?: return
        // Runs only when the shown channels belong to the active live client; the guide is asked
        // for their non-blank epg ids.
        if (liveKey != x.key) return
        val ids = channels.mapNotNull { it.epgId.takeIf { s -> s.isNotBlank() } }.toHashSet()
        Epg.ensure(x.key, x.xmltvUrl(), ids, exact)
    }

    suspend fun shortEpg(c: Chan) {
        val x = xtLive ?: return
        // Skips channels Epg.wantShort declines. A failed request stores an empty list through
        // putShort.
        if (!Epg.wantShort(c.ek)) return
        epgSlots.withPermit {
            val r = runCatching { x.shortEpg(c.id, 12) }.getOrDefault(emptyList())
            Epg.putShort(c.ek, r)
        }
    }

    /** Channels and guide, reporting a message (RefreshLiveTask.kt). */
    fun refreshLive(done: (String) -> Unit = refreshLiveDone) {
        scope.launch { refreshLiveTask(done) }
    }

    /** Lists, guide, posters and old updates, then channels and guide again (ClearCache.kt). */
    fun clearCache(done: (String) -> Unit = {}) {
        scope.launch { tv.evvodex.app.clearCache(done) }
    }

    /**
     * True when the live list is shown for the active client or at least kept in mem.
     */
    fun liveReady(): Boolean {
        val x = xtLive ?: return false
        return (liveKey == x.key && channels.isNotEmpty()) || mem.containsKey(x.key + "_live")
    }

    /**
     * Unlike liveReady, only lists already shown for the active client count.
     */
    fun vodReady(movie: Boolean): Boolean {
        val x = (if (movie) xtVod else xtSeries) ?: return false
        return if (movie) vodKey == x.key && movies.isNotEmpty() else seriesKey == x.key && shows.isNotEmpty()
    }

    /**
     * Throws when the section has no client, so callers must check the matching ready method
     * first.
     */
    fun liveUrl(c: Chan) = xtLive!!.liveUrl(c.id, Store.liveFormat)
    fun vodUrl(m: Vod) = xtVod!!.vodUrl(m.id, m.ext)
    fun episodeUrl(e: Episode) = xtSeries!!.episodeUrl(e.id, e.ext)

    /**
     * Keyed by kind, system id and profile suffix. The returned set is a copy that toggleMy writes
     * back.
     */
    fun myList(kind: String): MutableSet<String> = Store.set("my_${kind}_${sys?.id ?: ""}${Profiles.sfx}").toMutableSet()

    fun toggleMy(kind: String, i: Int) {
        val set = myList(kind)
        // add returns false for an id already present, so a second toggle removes it.
        if (!set.add(i.toString())) set.remove(i.toString())
        Store.putSet("my_${kind}_${sys?.id ?: ""}${Profiles.sfx}", set)
    }

    fun favs(): MutableSet<String> {
        // read so that callers observe favourite changes
        favVer
        return Store.set("favs_${sys?.id ?: ""}${Profiles.sfx}").toMutableSet()
    }

    fun isFav(i: Int): Boolean = favs().contains(i.toString())

    fun toggleFav(i: Int): Boolean {
        val set = favs()
        // Returns true when the id was added. The version is bumped after the write so
        // recomposition reads the stored set.
        val added = set.add(i.toString())
        if (!added) set.remove(i.toString())
        Store.putSet("favs_${sys?.id ?: ""}${Profiles.sfx}", set)
        favVer++
        return added
    }

    fun toggleFavToast(c: Chan) {
        Nav.toast = if (toggleFav(c.id)) "\u2605 ${c.name} added to Favorites" else "${c.name} removed from Favorites"
    }

    /**
     * The first pass needs both years to exist and be equal. The second accepts a difference of
     * one or a missing year. A trend from 2019 picks a 2019 entry over a 2020 one with the same
     * normalised title, and falls back to 2020 when no 2019 entry exists.
     */
    fun matchMovie(t: Trend): Vod? {
        val n = normTitle(t.title)
        return movies.firstOrNull { it.norm == n && (t.year != null && it.year == t.year) }
                ?: movies.firstOrNull { it.norm == n && (t.year == null || it.year == null || kotlin.math.abs(it.year - t.year) <= 1) }
    }

    /**
     * Same two-pass title and year rule as matchMovie, applied to shows.
     */
    fun matchShow(t: Trend): Show? {
        val n = normTitle(t.title)
        return shows.firstOrNull { it.norm == n && (t.year != null && it.year == t.year) }
                ?: shows.firstOrNull { it.norm == n && (t.year == null || it.year == null || kotlin.math.abs(it.year - t.year) <= 1) }
    }

}
