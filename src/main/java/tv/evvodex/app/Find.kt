package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

// Global find: name search over the loaded catalog, across live, movies and shows.
//
// Channel names are full of number words — "BBC Two", "BBC One" — and people type
// "bbc 2". So besides plain and leet matching, every word is mapped to a canonical
// form in which number words and their digits are the same ("two" and "2" both
// become "2"), and the canonical name is compared with the canonical query. The
// displayed names are never altered; canonical text is used for search only.
//
// Ranked prefix > substring > leet substring > canonical substring > every word found.
object Find {
    class Res(val chans: List<Chan>, val movies: List<Vod>, val shows: List<Show>)

    private const val CAP = 300

    /**
     * Everything derived from the query, computed once and reused across the whole
     * catalog.
     */
    class Query(raw: String) {
        /**
         * Spaces are dropped here, so "bbc one" becomes "bbcone" and is a prefix of "bbconehd".
         */
        val nq = norm(raw)
        val lq = leetOf(nq)
        val cq = canon(raw)

        /** Each word with its normalised, leet and canonical (WORDNUM) forms. */
        val toks: List<Triple<String, String, String>> =
            tokens(raw).map { Triple(norm(it), leetOf(norm(it)), WORDNUM[it] ?: leetOf(norm(it))) }

        // True when some word's canonical form differs from its leet form, so the
        // canonical pass can find names the plain and leet passes cannot.
        val needCanon: Boolean = toks.any { (w, wl, wt) -> wt != wl || w in WORDNUM }

        // Queries shorter than 2 normalised characters match nothing.
        val ok: Boolean get() = nq.length >= 2
    }

    /** Channels outside the excluded categories whose names match the query, best first. */
    fun chans(q: Query, bs: Set<String>): List<Chan> {
        if (!q.ok) return emptyList()
        // Sorting before take(CAP) keeps the 300 best-ranked matches, with ties in
        // case-insensitive name order.
        return Repo.channels.mapNotNull { c -> if (c.cat !in bs) match(q, c.name)?.let { c to it } else null }
            .sortedWith(compareBy({ it.second }, { it.first.name.lowercase() }))
            .take(CAP).map { it.first }
    }

    /** Movies matching, optionally restricted to titles that pass the rating check. */
    fun movies(q: Query, bs: Set<String>, maxRating: Boolean): List<Vod> {
        if (!q.ok) return emptyList()
        return Repo.movies
            .mapNotNull { v ->
                if (v.cat in bs || (maxRating && !Ratings.ok("movie", v.id))) null
                else match(q, v.name)?.let { v to it }
            }
            .sortedWith(compareBy({ it.second }, { it.first.name.lowercase() }))
            .take(CAP).map { it.first }
    }

    /** TV shows matching, optionally restricted to titles that pass the rating check. */
    fun shows(q: Query, bs: Set<String>, maxRating: Boolean): List<Show> {
        if (!q.ok) return emptyList()
        return Repo.shows
            .mapNotNull { s ->
                if (s.cat in bs || (maxRating && !Ratings.ok("show", s.id))) null
                else match(q, s.name)?.let { s to it }
            }
            .sortedWith(compareBy({ it.second }, { it.first.name.lowercase() }))
            .take(CAP).map { it.first }
    }

    // 0 prefix · 1 substring · 2 leet substring · 3 canonical substring · 4 every word found · null none.
    fun match(q: Query, name: String): Int? {
        if (!q.ok) return null
        // A name with no letters or digits never matches.
        val nm = norm(name); if (nm.isEmpty()) return null
        if (nm.startsWith(q.nq)) return 0              // prefix    — "bbc" → "BBC One"
        if (q.nq in nm) return 1                       // substring — "one" → "BBC One"
        val lm = leetOf(nm)
        if (q.lq.isNotEmpty() && q.lq in lm) return 2      // "b8c" ⊂ "bbcnews"
        // This path never computes canon(name), so rank 3 cannot come from it.
        if (!q.needCanon) {
            // No word has a distinct canonical form, so only the plain and leet
            // forms of each word are checked.
            return if (q.toks.size > 1 && q.toks.all { (w, wl, _) ->
                    w.isEmpty() || w in nm || wl in lm }) 4 else null
        }
        val ci = canon(name)
        // Canonical words stay space-separated, so "bbc 2" becomes "bbc 2" and is found in "BBC
        // Two HD" as "bbc 2 hd", though its plain form "bbc2" is not in "bbctwohd".
        if (q.cq.isNotEmpty() && q.cq in ci) return 3
        // Words may appear in any order and each check is a substring test, not a whole-word test.
        if (q.toks.size > 1 && q.toks.all { (w, wl, wt) ->
                w.isEmpty() || w in nm || wl in lm || wt in ci }) return 4
        return null
    }

    private fun ascii(s: String): Boolean { return s.all { it.code < 128 } }

    // ASCII text is only lowercased. Non-ASCII text loses its combining marks so a
    // typed ASCII query still meets an accented name ("Österreich"->"osterreich").
    private val reMarks = Regex("\\p{M}+")
    private fun fold(s: String): String {
        val base = if (ascii(s)) s
                   else reMarks.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")
        return base.lowercase()
    }

    // Digits that stand in for letters; used only for matching, never for display.
    private val LEET = mapOf(
        '0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a', '5' to 's', '7' to 't', '8' to 'b',
    )
    /**
     * Runs on normalised text, so "b8c" becomes "bbc".
     */
    private fun leetOf(s: String) = buildString { for (c in s) append(LEET[c] ?: c) }

    // Number words (and their homophones) and digits mapped to one canonical token.
    internal val WORDNUM = mapOf(
        "for" to "4", "four" to "4", "4" to "4",
        "to" to "2", "too" to "2", "two" to "2", "2" to "2",
        "one" to "1", "won" to "1", "1" to "1",
        "ate" to "8", "eight" to "8", "8" to "8",
        "oh" to "0", "zero" to "0", "0" to "0",
        "and" to "n", "n" to "n",
    )

    // Each word replaced by its WORDNUM form, or else its normalised leet form.
    private fun canon(s: String): String =
        tokens(s).joinToString(" ") { WORDNUM[it] ?: leetOf(norm(it)) }

    private fun tokens(s: String): List<String> =
        fold(s).split(reSplit).filter { it.isNotEmpty() }

    private val reSplit = Regex("[^\\p{L}\\p{N}]+")

    // Folded text keeping only letters and digits: "BBC One HD" -> "bbconehd".
    fun norm(s: String): String {
        val b = fold(s)
        return buildString { for (c in b) if (c.isLetterOrDigit()) append(c) }
    }
}

// The searches of the global search, each one category, an error giving an empty list
// (SearchChansCall.kt and its neighbours).
@Suppress("UNCHECKED_CAST")
suspend fun searchChannels(q: Find.Query, bs: Set<String>): List<Chan> = coroutineScope { SearchChansCall(q, bs)(this) } as List<Chan>

@Suppress("UNCHECKED_CAST")
suspend fun searchMovies(q: Find.Query, bs: Set<String>, rated: Boolean): List<Vod> = coroutineScope { SearchMoviesCall(q, bs, rated)(this) } as List<Vod>

@Suppress("UNCHECKED_CAST")
suspend fun searchShows(q: Find.Query, bs: Set<String>, rated: Boolean): List<Show> = coroutineScope { SearchShowsCall(q, bs, rated)(this) } as List<Show>

/** Category names of the live channels, by category id. */
internal fun liveCatNames(): Map<String, String> = Repo.liveCats.associate { it.id to it.name }

/**
 * Channels showing a sports event: event channels whose names carry the match, then the channels
 * of the broadcasters the event lists, then the teams' own channels; each channel once.
 */
fun findChannels(ev: SportEv): List<Hit> {
    val chans = Repo.channels
    val cn = liveCatNames()
    val day = parseIso(ev.start)?.let { it.time / 86_400_000L }
    val se = SportMatch.Ev(ev.home, ev.away, ev.name, ev.sport, ev.league, day)
    val out = LinkedHashMap<Int, Hit>()
    for (f in SportMatch.channelsFor(se, chans.map { it.name }, chans.map { cn[it.cat] ?: "" })) {
        val c = chans[f.idx]; if (c.id !in out) out[c.id] = Hit(c, f.why)
    }
    for (b in ev.channels) for (c in Repo.matchChannels(listOf(b), 5)) if (c.id !in out) out[c.id] = Hit(c, "On $b")
    for (c in chans) if (c.id !in out && SportMatch.isTeamChannel(se, c.name, cn[c.cat] ?: "")) out[c.id] = Hit(c, "Team channel")
    return out.values.toList()
}

/**
 * Channels whose names match [q], best first; names dated on the event's day ([startSec], else
 * today) rank higher. At most 80.
 */
fun searchChannels(q: String, startSec: Long?): List<Hit> {
    val toks = SportMatch.queryTokens(q)
    val day = (startSec ?: Epg.now()) / 86_400L
    val cn = liveCatNames()
    return Repo.channels.mapNotNull { c -> SportMatch.searchRank(toks, c.name, SportMatch.fold(c.name), day)?.let { c to it } }
        .sortedBy { it.second }.take(80).map { Hit(it.first, cn[it.first.cat] ?: "") }
}

@Composable
fun SearchResults() {
    val q = Nav.gq
    var res by remember { mutableStateOf<Find.Res?>(null) }
    // Keyed on the query, so every new search returns to the All tab (0).
    val tabState = remember(q) { mutableStateOf(0) }
    var tab by tabState
    val firstFr = remember { FocusRequester() }
    var loading by remember { mutableStateOf(false) }

    // Searches one category at a time off the main thread, publishing each
    // result as soon as it is ready. Restarts when the query or catalog sizes change.
    LaunchedEffect(q, Repo.channels.size, Repo.movies.size, Repo.shows.size) {
        val clean = Find.Query(q)
        // Blocked categories and active ratings are read once per run, so a change to them only
        // applies when the effect restarts.
        val liveBlocked  = CatPrefs.blockedNow("live", true)
        val vodBlocked   = CatPrefs.blockedNow("vod", true)
        val showBlocked  = CatPrefs.blockedNow("series", true)
        val movRated     = Ratings.active("movie")
        val shRated      = Ratings.active("show")

        // Keep the previous movies and shows until they are searched again.
        val prevM        = res?.movies ?: emptyList()
        val prevS        = res?.shows   ?: emptyList()

        // Channels first
        val chans = withContext(Dispatchers.Default) { searchChannels(clean, liveBlocked) }
        // Movies and shows from the previous run stay on screen beside the new channels until
        // their own pass finishes.
        res = Find.Res(chans, prevM, prevS)

        // Movies — heavy, off the main thread.
        val movs = withContext(Dispatchers.Default) { searchMovies(clean, vodBlocked, movRated) }
        res = Find.Res(chans, movs, prevS)

        // Shows last of all
        val shws = withContext(Dispatchers.Default) { searchShows(clean, showBlocked, shRated) }
        res = Find.Res(chans, movs, shws)
    }

    // Shows a hint while movies/shows are still loading, waiting up to a minute for each.
    LaunchedEffect(Unit) {
        loading = true
        // runCatching absorbs the timeout, so a catalog that never fills only ends the wait and
        // the next check still runs.
        runCatching {
            if (Repo.xtVod != null && Repo.movies.isEmpty()) {
                // Polls every 500 ms, at most 120 times. No wait happens when there is no VOD
                // source or movies are already loaded.
                withTimeout(60_000) { while (Repo.movies.isEmpty()) delay(500) }
            }
        }
        runCatching {
            if (Repo.xtSeries != null && Repo.shows.isEmpty()) {
                withTimeout(60_000) { while (Repo.shows.isEmpty()) delay(500) }
            }
        }
        // With both waits this can take up to about two minutes. The effect runs once per
        // composition and not per query.
        loading = false
    }

    // Registers a handler with Nav that moves focus to the first tab chip.
    DisposableEffect(Unit) {
        // onDispose leaves this handler set. runCatching absorbs the exception requestFocus throws
        // when the requester is not attached.
        Nav.focusCats = { runCatching { firstFr.requestFocus() } }
        onDispose { }
    }

    // The chip holding firstFr is composed only when res is non-null and the query is valid.
    AutoFocus(firstFr, res != null)

    // Grid width and poster width come from the same TV check.
    val cols = if (Env.tv) 7 else 3
    val pw = if (Env.tv) 118.dp else 100.dp

    Column(
        Modifier.fillMaxSize()
            .then(if (!Env.tv) Modifier.imePadding() else Modifier)
            .focusProperties { }
            .padding(horizontal = 18.dp)
    ) {
        Row(Modifier.padding(top = 14.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt("Results for “$q”", 18.sp, ThemeColors.text, FontWeight.Bold, Modifier.weight(1f), maxLines = 1)
            Btn("Clear", { Nav.gq = "" }, icon = Ic.close)
        }

        // On phones the search box is shown above the results.
        if (!Env.tv) {
            Box(Modifier.padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
                SearchBtn(Nav.gq, onChange = { Nav.gq = it }, placeholder = "Search TV, movies & shows")
            }
        }

        res.let { r ->
            if (r == null) {
                val hint = if (Find.Query(q).ok) "Searching…" else "Type at least 2 letters."
                Txt(hint, 13.sp, ThemeColors.muted, modifier = Modifier.padding(vertical = 12.dp))
            } else if (!Find.Query(q).ok) {
                Txt("Type at least 2 letters.", 13.sp, ThemeColors.muted, modifier = Modifier.padding(vertical = 12.dp))
            } else {
                LazyRow(Modifier.padding(0.dp, 0.dp, 0.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { AllTabItem(r, tabState, firstFr)(this) }
                    item { TvTabItem(r, tabState)(this) }
                    item { MoviesTabItem(r, tabState)(this) }
                    item { ShowsTabItem(r, tabState)(this) }
                }
                if (loading) {
                    Txt(
                        "Still loading movies & shows… more results may appear.",
                        11.sp, ThemeColors.muted,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                }
                // Hidden while catalogs are still loading, so an empty result is not announced too
                // early.
                if (r.chans.isEmpty() && r.movies.isEmpty() && r.shows.isEmpty() && !loading) Txt(
                    "Nothing found in TV, Movies or Shows.",
                    14.sp, ThemeColors.muted,
                    modifier = Modifier.padding(vertical = 14.dp)
                )
                
                // The All tab previews up to 8 channels, 30 movies and 30 shows. Each dedicated
                // tab shows its full list.
                val chans = when (tab) {
                    0 -> r.chans.take(8)
                    1 -> r.chans
                    else -> emptyList()
                }
                val movies = when (tab) {
                    0 -> r.movies.take(30)
                    2 -> r.movies
                    else -> emptyList()
                }
                val shows = when (tab) {
                    0 -> r.shows.take(30)
                    3 -> r.shows
                    else -> emptyList()
                }
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp)) {
                    if (chans.isNotEmpty()) {
                        item { FindHeader() }
                        // Channel ids must be unique within the list, because LazyColumn rejects
                        // duplicate keys.
                        items(chans.size, key = { chans[it].id }) { i -> ChanItem(chans)(this, i) }
                    }
                    if (tab == 0) {
                        if (movies.isNotEmpty()) {
                            item { MoviesSection(movies, pw)(this) }
                        }
                        if (shows.isNotEmpty()) {
                            item { SearchResultsShowsHeader(shows, pw)(this) }
                        }
                    } else if (tab == 2) {
                        // For example, 65 movies with 7 columns give 10 rows, and the last row
                        // holds 2.
                        items(count = movies.chunked(cols).size) { SearchResultsMoviesGrid(movies, cols, pw)(this, it) }
                    } else if (tab == 3) {
                        items(count = shows.chunked(cols).size) { SearchResultsShowsGrid(shows, cols, pw)(this, it) }
                    }
                }
            }
        }
    }
}

// Tab and detail are set only inside Parental.guard, using the item's category.
internal fun openMovie(v: Vod) = Parental.guard("vod", v.cat) { Nav.tab = 1; Nav.detail = v }

internal fun openShow(s: Show) = Parental.guard("series", s.cat) { Nav.tab = 2; Nav.detail = s }
