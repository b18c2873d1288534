package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Programme guide of the active live playlist. The XMLTV guide is read once per refresh period
 * and saved per playlist key (Disk.epgFile) holding only the channels asked for; channels it
 * does not cover get the provider's short EPG (get_short_epg). Times are epoch seconds.
 */
object Epg {
    /** True while the XMLTV guide is being read or downloaded. */
    var loading by mutableStateOf(false)
    /** Bumped whenever the guide held changes. */
    var ver by mutableIntStateOf(0)

    /** Playlist whose guide is shown. */
    private var key = ""
    /** XMLTV programmes by channel id, each list sorted by start. */
    private var guide by mutableStateOf<Map<String, List<Prog>>>(emptyMap())
    private var heldKey = ""
    private var heldIds: Set<String> = emptySet()
    private var heldAt = 0L
    /** Short EPG lists by channel key, and when each was asked for (ms). */
    private val short = mutableStateMapOf<String, List<Prog>>()
    private val shortAt = HashMap<String, Long>()
    private val mutex = Mutex()

    private const val MAGIC = 0x414D5045
    /** Programmes kept: from 3 days back (catch-up) to 2 days ahead. */
    private const val PAST = 3 * 86_400L
    private const val AHEAD = 2 * 86_400L
    /** A short EPG request is not repeated within 10 minutes. */
    private const val SHORT_MS = 10 * 60_000L

    fun now(): Long = System.currentTimeMillis() / 1000

    /** Shows the guide of another playlist: what is held for the previous one is dropped. */
    fun select(k: String) {
        if (k == key) return
        key = k
        reset()
    }

    /** Drops the guide and short lists held in memory; the saved files stay. */
    fun reset() {
        guide = emptyMap(); heldKey = ""; heldIds = emptySet(); heldAt = 0L
        short.clear(); shortAt.clear()
        ver++
    }

    /**
     * Makes the guide of playlist [k] available for the channel ids [ids]. A saved guide younger
     * than the refresh interval is used; otherwise the XMLTV at [url] is read again. With [exact]
     * the guide must have been built for exactly these ids, else it is read again.
     */
    suspend fun ensure(k: String, url: String, ids: Set<String>, exact: Boolean) {
        select(k)
        mutex.withLock {
            val f = Disk.epgFile(k)
            val fresh = f.exists() && Disk.ageMs(f) < Store.refreshMs
            if (heldKey == k && fresh && heldAt == f.lastModified() && (!exact || heldIds == ids)) return
            if (ids.isEmpty()) return
            loading = true
            try {
                val got = withContext(Dispatchers.IO) {
                    val saved = if (fresh) readBin(f) else null
                    if (saved != null && (!exact || saved.first == ids)) saved
                    else try {
                        (ids to fetch(url, ids)).also { writeBin(f, it.first, it.second) }
                    } catch (e: Exception) {
                        // A guide that could not be read again leaves the older saved one in use.
                        readBin(f) ?: throw e
                    }
                }
                // A playlist switch during the load leaves this guide unused.
                if (key != k) return
                guide = got.second; heldIds = got.first; heldKey = k; heldAt = f.lastModified()
                ver++
            } finally {
                loading = false
            }
        }
    }

    /** Deletes saved guides of playlists that are no longer in the session. */
    fun prune() {
        val s = Repo.session ?: return
        val keep = s.systems.mapNotNull { s.svc(it.live) }.map { Disk.epgFile(Xtream(it).key).name }.toSet()
        Disk.epgFile("x").parentFile?.listFiles()?.forEach {
            if (it.name.startsWith("epg_") && it.name !in keep) it.delete()
        }
    }

    /** True when the channel has no programme on now and no short EPG was asked for lately. */
    fun wantShort(ek: String): Boolean {
        if (current(ek) != null) return false
        val t = System.currentTimeMillis()
        if (t - (shortAt[ek] ?: 0L) < SHORT_MS) return false
        shortAt[ek] = t
        return true
    }

    fun putShort(ek: String, list: List<Prog>) {
        short[ek] = list.sortedBy { it.start }
        ver++
    }

    /** All programmes known for the channel, by start: the XMLTV guide, else the short EPG. */
    fun forChannel(ek: String): List<Prog> = guide[ek]?.takeIf { it.isNotEmpty() } ?: short[ek].orEmpty()

    fun current(ek: String): Prog? {
        val n = now()
        return guide[ek]?.firstOrNull { it.start <= n && n < it.end }
            ?: short[ek]?.firstOrNull { it.start <= n && n < it.end }
    }

    fun next(ek: String): Prog? {
        val n = now()
        return forChannel(ek).firstOrNull { it.start > n }
    }

    // ---- XMLTV ----

    private fun fetch(url: String, ids: Set<String>): Map<String, List<Prog>> {
        Net.bulk.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiErr("HTTP ${r.code}", "http", r.code)
            val raw = BufferedInputStream(r.body!!.byteStream(), 64 * 1024)
            // Guides are often served as .xml.gz.
            raw.mark(2)
            val gz = raw.read() == 0x1f && raw.read() == 0x8b
            raw.reset()
            return parse(if (gz) GZIPInputStream(raw, 64 * 1024) else raw, ids)
        }
    }

    private fun parse(input: InputStream, ids: Set<String>): Map<String, List<Prog>> {
        val from = now() - PAST; val to = now() + AHEAD
        val out = HashMap<String, ArrayList<Prog>>()
        val p = android.util.Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(input, null)
        var ch: String? = null; var start = 0L; var end = 0L
        var title = ""; var desc = ""; var ra = -1; var inRating = false
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                when (p.name) {
                    "programme" -> {
                        val c = p.getAttributeValue(null, "channel")
                        ch = if (c != null && c in ids) c else null
                        start = xmltvTime(p.getAttributeValue(null, "start"))
                        end = xmltvTime(p.getAttributeValue(null, "stop"))
                        title = ""; desc = ""; ra = -1
                    }
                    "title" -> if (ch != null && title.isEmpty()) title = p.nextText().trim()
                    "desc" -> if (ch != null && desc.isEmpty()) desc = p.nextText().trim()
                    "rating" -> inRating = true
                    "value" -> if (ch != null && inRating && ra < 0) ra = Ratings.xmlAge(p.nextText())
                }
            } else if (ev == XmlPullParser.END_TAG) {
                when (p.name) {
                    "rating" -> inRating = false
                    "programme" -> {
                        val c = ch
                        if (c != null && end > start && end > from && start < to) {
                            out.getOrPut(c) { ArrayList() }.add(Prog(title, desc, start, end, ra))
                        }
                        ch = null
                    }
                }
            }
            ev = p.next()
        }
        for (l in out.values) l.sortBy { it.start }
        return out
    }

    /** "20240101123000 +0100" to epoch seconds; no offset means UTC; 0 when unreadable. */
    private fun xmltvTime(s: String?): Long {
        val t = s?.trim() ?: return 0L
        if (t.length < 12) return 0L
        return try {
            val y = t.substring(0, 4).toInt(); val mo = t.substring(4, 6).toInt(); val d = t.substring(6, 8).toInt()
            val h = t.substring(8, 10).toInt(); val mi = t.substring(10, 12).toInt()
            val sec = if (t.length >= 14 && t[12].isDigit()) t.substring(12, 14).toInt() else 0
            val z = t.substringAfter(' ', "").trim()
            val off = if (z.length >= 5 && (z[0] == '+' || z[0] == '-'))
                (z.substring(1, 3).toInt() * 3600 + z.substring(3, 5).toInt() * 60) * (if (z[0] == '-') -1 else 1) else 0
            // Days since 1970-01-01 for the civil date (proleptic Gregorian).
            val yy = if (mo <= 2) y - 1 else y
            val era = (if (yy >= 0) yy else yy - 399) / 400
            val yoe = yy - era * 400
            val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + d - 1
            val days = era * 146097L + (yoe * 365 + yoe / 4 - yoe / 100 + doy) - 719468
            days * 86_400 + h * 3600 + mi * 60 + sec - off
        } catch (_: Exception) {
            0L
        }
    }

    // ---- saved guide: the ids it was built for, then the programmes per channel ----

    private fun writeBin(f: File, ids: Set<String>, g: Map<String, List<Prog>>) {
        val tmp = File(f.path + ".tmp")
        DataOutputStream(GZIPOutputStream(tmp.outputStream().buffered(1 shl 17))).use { o ->
            o.writeInt(MAGIC)
            o.writeInt(ids.size); for (i in ids) str(o, i)
            o.writeInt(g.size)
            for ((c, l) in g) {
                str(o, c); o.writeInt(l.size)
                for (p in l) { str(o, p.title); str(o, p.desc); o.writeLong(p.start); o.writeLong(p.end); o.writeInt(p.ra) }
            }
        }
        if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
    }

    private fun readBin(f: File): Pair<Set<String>, Map<String, List<Prog>>>? {
        if (!f.exists()) return null
        val from = now() - PAST
        return try {
            DataInputStream(GZIPInputStream(f.inputStream().buffered(1 shl 17))).use { i ->
                if (i.readInt() != MAGIC) return null
                val ids = HashSet<String>(); repeat(i.readInt()) { ids.add(str(i)) }
                val g = HashMap<String, List<Prog>>()
                repeat(i.readInt()) {
                    val c = str(i); val n = i.readInt(); val l = ArrayList<Prog>(n)
                    repeat(n) {
                        val p = Prog(str(i), str(i), i.readLong(), i.readLong(), i.readInt())
                        if (p.end > from) l.add(p)
                    }
                    g[c] = l
                }
                ids to g
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun str(o: DataOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8); o.writeInt(b.size); o.write(b)
    }

    private fun str(i: DataInputStream): String {
        val b = ByteArray(i.readInt()); i.readFully(b); return String(b, Charsets.UTF_8)
    }
}
