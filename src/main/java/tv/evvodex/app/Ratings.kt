package tv.evvodex.app

import android.util.SparseIntArray
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Parental ratings: per-title ages fetched from the panel and cached on device.

object Ratings {
    const val NONE = Int.MIN_VALUE                     // not yet known
    const val ANY = 99                                 // unrestricted

    private val books = HashMap<String, Book>()
    var ver by mutableIntStateOf(0); private set       // bumps as results land
    var left by mutableIntStateOf(0); private set      // titles still unresolved in the current run
    var failed by mutableStateOf(false); private set   // last run couldn't fetch
    private var unlocked by mutableStateOf(setOf<String>())
    private var live by mutableStateOf(setOf<String>())// occurrences (chanId:start) allowed this session
    var liveBlock by mutableStateOf<LiveBlock?>(null)  // the live channel currently blocked

    fun on(): Boolean {
        val feature = Repo.config?.optJSONObject("features")?.optBoolean("ratings", false)
        return feature ?: Store.sp.getBoolean("rt_on", false)  // local fallback when the config has no features
    }
    fun active(kind: String) = Profiles.ver.let { on() && Profiles.enabled && Profiles.applies("kids") && limit(kind) < ANY }
    fun activeAny() = active("movie") || active("show")
    // Reads ver too, so the gate and the badges recompose when the rating lands.
    fun get(kind: String, id: Int): Int =
        ver.let { book(kind)?.m?.get(id, NONE) ?: NONE }
    fun known(kind: String, id: Int) = get(kind, id) != NONE
    fun limit(kind: String) = Profiles.cur.let { if (kind == "movie") it.ma else it.ta }

    // Gate check: allowed when no limit is active, or the item's rating is at or under it.
    fun ok(kind: String, id: Int): Boolean {
        // Reading ver makes a composable calling this recompose when new ratings land.
        ver
        if (!active(kind)) return true
        if ("$kind$id" in unlocked) return true
        val r = get(kind, id)
        if (r == NONE) return false        // unknown never plays (fail closed)
        if (r < 0) return Profiles.cur.un  // negative rating: the profile's own setting decides
        return r <= limit(kind)
    }
    fun unlock(kind: String, id: Int) { unlocked = unlocked + "$kind$id" }

    // ── compact per-title cache (one SparseIntArray per lineup, 14-day TTL) ───────────────────
    class Book(val id: String, val created: Long) { val m = SparseIntArray(); var dirty = false }
    private fun book(kind: String): Book? {
        val xt = (if (kind == "movie") Repo.xtVod else Repo.xtSeries) ?: return null
        // The kind's first letter keeps movie and series books apart for the same lineup key.
        val bid = kind.take(1) + xt.key
        return books[bid] ?: run {
            // At most four books are held, and the whole map is dropped rather than evicting one.
            if (books.size >= 4) books.clear()
            load(bid).also { books[bid] = it }
        }
    }
    private fun dir() = File(AmpApp.ctx.filesDir, "ratings").also { it.mkdirs() }
    private fun load(id: String): Book {
        val f = File(dir(), "$id.bin")
        try {
            if (f.exists()) DataInputStream(f.inputStream().buffered(32768)).use { d ->
                if (d.readInt() == 1) {
                    val created = d.readLong()
                    // 14 days is 1,209,600,000 ms. An expired file, or one not at version 1, is
                    // deleted and a fresh empty book starts now.
                    if (System.currentTimeMillis() - created < 14 * 24 * 3600_000L) {
                        val b = Book(id, created); repeat(d.readInt()) { b.m.put(d.readInt(), d.readByte().toInt()) }; return b
                    }
                }
            }
        } catch (_: Exception) {}
        runCatching { f.delete() }
        return Book(id, System.currentTimeMillis())
    }
    private fun save(b: Book) {
        // Holding the book keeps a lookup's new ratings out until this write and the cleared flag
        // are done (ensure adds them under the same lock).
        try { synchronized(b) {
            // Writing to .tmp and then renaming keeps a half-written file from replacing a good
            // .bin. load treats any read error as a stale book.
            val tmp = File(dir(), "${b.id}.tmp"); val f = File(dir(), "${b.id}.bin")
            DataOutputStream(tmp.outputStream().buffered(32768)).use { d ->
                d.writeInt(1); d.writeLong(b.created); d.writeInt(b.m.size())
                // Each rating is written as one byte and read back sign-extended, so -1 survives
                // but values outside -128..127 would not.
                repeat(b.m.size()) { i -> d.writeInt(b.m.keyAt(i)); d.writeByte(b.m.valueAt(i)) }
            }
            if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
            b.dirty = false
        } } catch (_: Exception) {}
    }

    // ── resolve missing ratings in batches of 100 ───────────────────────
    suspend fun ensure(kind: String, items: List<Triple<Int, String, Int>>, force: Boolean = false) {
        // force fetches whenever the feature is on, even with no limit active. Otherwise an
        // inactive gate just clears the counter.
        if (!(force && on()) && !active(kind)) { left = 0; return }
        val b = book(kind) ?: return
        try {
            var pending = items.filter { b.m.get(it.first, NONE) == NONE }
            left = pending.size; failed = false
            var stalls = 0
            while (pending.isNotEmpty()) {
                val chunk = pending.take(100)
                val arr = JSONArray(); for (r in chunk) arr.put(JSONArray().put(if (kind == "movie") "m" else "s").put(requestTitle(r.second)).put(r.third))
                val fields = JSONObject().put("items", arr)
                // own store uses the public route with the uid
                val r = try {
                    if (Store.own) Net.panel("ratings/pub", "POST", fields.put("uid", Cfg.uid), false)
                    else Net.panel("ratings", "POST", fields)
                } catch (e: Exception) { if (e is CancellationException) throw e; failed = true; break }
                // The panel answering on=false stops the run without flagging it as failed.
                if (!r.optBoolean("on", true)) break
                val ages = r.optJSONArray("a") ?: break
                var got = 0
                // A missing or non-numeric entry defaults to -2 and stays pending for the next
                // pass. A -1 is stored, and it later hands the decision to the profile's own
                // setting.
                synchronized(b) {
                    for (i in chunk.indices) { val a = ages.optInt(i, -2); if (a >= -1) { b.m.put(chunk[i].first, a); got++ } }
                    if (got > 0) b.dirty = true
                }
                if (got > 0) ver++
                pending = pending.filter { b.m.get(it.first, NONE) == NONE }; left = pending.size
                // Three passes in a row that resolve nothing mark the run failed. Between them it
                // waits 1.5 s and resends the same first 100 pending titles.
                if (got == 0) { if (++stalls >= 3) { failed = true; break }; delay(1500) } else stalls = 0
            }
        } finally {
            left = 0
            // NonCancellable lets results already fetched reach disk even when the caller's
            // coroutine is cancelled.
            if (b.dirty) withContext(NonCancellable + Dispatchers.IO) { save(b) }
        }
    }

    // ── age ladders ────────────────────────
    val MOVIE_LADDER = listOf(ANY to "Any", 0 to "G", 10 to "PG", 13 to "PG-13", 17 to "R", 18 to "NC-17")
    val TV_LADDER = listOf(ANY to "Any", 0 to "TV-Y / G", 7 to "TV-Y7", 10 to "TV-PG", 14 to "TV-14", 17 to "TV-MA")
    // The rung labels, in ladder order, for the profile editor.
    fun ladder(kind: String): List<String> = (if (kind == "movie") MOVIE_LADDER else TV_LADDER).map { it.second }
    /**
     * A limit not on the ladder shows as "12+" for 12, or "Any" at 99 and above.
     */
    fun ladderName(kind: String, limit: Int) = (if (kind == "movie") MOVIE_LADDER else TV_LADDER).firstOrNull { it.first == limit }?.second ?: if (limit >= ANY) "Any" else "$limit+"

    // ── blocked-live card: parental control cuts a live stream when the now-airing programme is rated above the limit ──────────────────────
    class LiveBlock(val channel: String, val prog: Prog, val next: Prog?, val req: PlayReq, val full: Boolean, val key: String)
    /**
     * An ra below 0 means unrated and passes. An ra of 100 or more is a TV rating checked against
     * ta, e.g. 114 is age 14 against ta, while 13 is checked against ma.
     */
    fun progOk(p: Prog): Boolean = p.ra < 0 || !liveActive() || ageOf(p.ra) <= (if (p.ra >= 100) Profiles.cur.ta else Profiles.cur.ma)
    // TV ratings are returned offset by 100
    fun xmlAge(raw: String): Int {
        /**
         * Removing whitespace turns "PG 13" into "PG13", which misses the table and falls to the
         * digit search, giving 13.
         */
        val s = raw.trim().uppercase().replace(Regex("\\s+"), "")
        if (s.isEmpty()) return -1
        val age = when (s) {
            "G", "L", "U", "AA", "TE", "UC", "ALL", "TV-G", "TV-Y" -> 0
            "TV-Y7", "TV-Y7-FV" -> 7
            "PG", "TV-PG" -> 10
            "PG-13" -> 13
            "14A", "TV-14" -> 14
            "R", "TV-MA" -> 17
            "X", "18A", "R18", "XXX", "ADULT", "NC-17" -> 18
            else -> Regex("(\\d{1,2})").find(s)?.value?.toIntOrNull()?.coerceIn(0, 18) ?: return -1
        }
        /**
         * "TV-14" becomes 114 so progOk can tell TV ratings from movie ones.
         */
        return if (s.startsWith("TV-")) age + 100 else age
    }
    private fun ageOf(r: Int) = r % 100
    fun label(age: Int) = if (age <= 0) "ALL" else "$age+"
    // Badge colour by age band
    fun colour(age: Int): Color = Color(when { age <= 0 -> 0xFF2EE59D; age <= 10 -> 0xFF18D2FF; age <= 14 -> 0xFFF5A524; else -> 0xFFE5484D })
    fun progLabel(p: Prog) = if (p.ra < 0) "" else label(ageOf(p.ra))
    // The occurrence (channel + programme start) won't re-block this session
    fun allowLive(b: LiveBlock) { live = live + b.key; liveBlock = null; if (b.full) Nav.play = b.req else Player.start(b.req) }

    private fun liveActive(): Boolean { Profiles.ver; return on() && Profiles.enabled && Profiles.applies("kids") && (Profiles.cur.ma < ANY || Profiles.cur.ta < ANY) }
    // Stops the current live stream when the airing programme exceeds the profile limit
    fun liveCheck() {
        if (!liveActive() || liveBlock != null) return
        val cur = Player.current ?: return
        // Only the live edge is checked, so timeshifted or replayed playback is never blocked.
        if (!(cur.live && cur.shift == 0L && cur.replayOf == 0)) return
        cur.xt?.let { if (it.key != Repo.xtLive?.key) return }  // different portal = different ids: never look one up in another's book
        val ch = cur.chans.getOrNull(cur.index) ?: return
        val prog = Epg.current(ch.ek) ?: return
        if (progOk(prog)) return
        val key = "${ch.id}:${prog.start}"
        if (key in live) return
        val now = Epg.now()
        val next = Epg.forChannel(ch.ek).firstOrNull { it.start >= now && progOk(it) }
        // Remembers whether playback was full screen so allowLive resumes in the same mode.
        val full = Nav.play != null
        Player.stop(); Nav.play = null
        liveBlock = LiveBlock(ch.name, prog, next, cur, full, key)
    }

    // Clears session unlocks and any live block
    fun reset() { unlocked = emptySet(); live = emptySet(); liveBlock = null }
}

/**
 * The age-rating chip on a poster, coloured by level.
 */
@Composable
fun AgeBadge(age: Int, modifier: Modifier = Modifier) {
    val c = Ratings.colour(age)
    Box(modifier.clip(RoundedCornerShape(5.dp)).background(c.copy(alpha = 0.92f)).padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
        Txt(Ratings.label(age), 10.sp, Color(0xFF0B0B14), FontWeight.Bold)
    }
}

/** A "not for you" panel shown in place of an above-limit title, with the grown-up PIN override.
 *  Looks the title's rating up on entry and shows a checking state until it is known. */
@Composable
fun AgeGate(kind: String, id: Int, title: String, year: Int, onBack: () -> Unit) {
    val backFocus = remember { FocusRequester() }
    val known = Ratings.known(kind, id)
    // Keyed on kind and id, so the lookup runs once per title rather than on every recomposition.
    // The single title is wrapped in a one-item batch.
    LaunchedEffect(kind, id) { Ratings.ensure(kind, listOf(Triple(id, title, year))) }
    AutoFocus(backFocus, known)
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The checking state shows only while the rating is unknown and the lookup has not failed.
        // After a failure, the locked panel is shown instead, so the title stays blocked.
        if (!known && !Ratings.failed) {
            Txt("Checking the rating…", 16.sp, C.muted)
            Spacer(Modifier.height(16.dp))
            // Both branches attach backFocus to a Back button, so the focus target exists before
            // and after the rating is known.
            Btn("← Back", onClick = onBack, modifier = Modifier.focusRequester(backFocus), primary = false)
        } else {
            val s = Ratings.get(kind, id)
            IconTile(Ic.lock, size = 60.dp, radius = 18.dp, tint = C.warn, bg = Color(0x26FFB020), border = Color(0x55FFB020))
            Spacer(Modifier.height(14.dp))
            Txt("Not available on this profile", 20.sp, C.text, weight = FontWeight.Bold, align = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Txt(when {
                !known -> "The rating couldn't be checked right now."
                // A known rating below zero means the title has no age rating.
                s < 0 -> "“$title” has no age rating, and ${Profiles.cur.name} only sees rated titles."
                else -> "“$title” is rated ${Ratings.label(s)}, above ${Profiles.cur.name}'s limit."
            }, 13.sp, C.muted, align = TextAlign.Center, lineHeight = 19.sp)
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Btn("← Back", onClick = onBack, modifier = Modifier.focusRequester(backFocus))
                // Remembered per title so the same click lambda is reused across recompositions.
                // The title unlocks only after the PIN is confirmed.
                Btn("Ask a grown-up (PIN)", onClick = remember(kind, id) { { Parental.confirm { Ratings.unlock(kind, id) } } }, primary = false, leading = Ic.lock)
            }
        }
    }
}

/**
 * Live-TV bouncer: shown while an age-rated programme is blocked on the active profile, with a
 * grown-up PIN override. Renders nothing unless something is blocked.
 */
@Composable
fun LiveBlockHost() {
    // With no block pending, the early return composes nothing.
    val b = Ratings.liveBlock ?: return
    val okFocus = remember { FocusRequester() }
    AutoFocus(okFocus)
    // Clearing liveBlock removes the modal on the next composition, through the early return
    // above.
    Modal(onDismiss = { Ratings.liveBlock = null }) {
        DlgCard(maxWidth = 440.dp) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconTile(Ic.lock, size = 44.dp, radius = 13.dp, tint = C.warn, bg = C.warn.copy(alpha = 0.15f), border = C.warn.copy(alpha = 0.35f))
                Spacer(Modifier.width(12.dp))
                Txt("Not available on this profile", 19.sp, C.text, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Txt("“${b.prog.title}” on ${b.channel} is rated ${Ratings.progLabel(b.prog)}, above ${Profiles.cur.name}'s age limit.", 13.sp, C.muted, lineHeight = 19.sp)
            b.next?.let {
                Spacer(Modifier.height(8.dp))
                // start is in epoch seconds, and Date takes milliseconds. For example, 3600
                // becomes 3,600,000 ms, which prints as local HH:mm.
                Txt("Next suitable programme: ${it.title} at ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(it.start * 1000))}", 12.sp, C.text, weight = FontWeight.SemiBold, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(18.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                BtnGo("OK", { Ratings.liveBlock = null }, Modifier.fillMaxWidth().focusRequester(okFocus), Ic.check)
                // The live block is lifted only after the PIN is confirmed.
                BtnNo("Ask a grown-up (PIN)", { Parental.confirm { Ratings.allowLive(b) } }, Modifier.fillMaxWidth())
            }
        }
    }
}
