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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Composable
fun SearchResults() {
    val nav = Nav
    val q = nav.gq
    var res by remember { mutableStateOf<Find.Res?>(null) }
    // Keyed on the query, so every new search returns to the All tab (0).
    var tab by remember(q) { mutableStateOf(0) }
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

        val carry          = res?.chans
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

    val env = Env
    // Grid width and poster width come from the same TV check.
    val cols = if (env.tv) 7 else 3
    val pw = if (env.tv) 118.dp else 100.dp

    // Tab and detail are set only inside Parental.guard, using the item's category.
    fun openMovie(v: Vod) = Parental.guard("vod", v.cat) { Nav.tab = 1; Nav.detail = v }

    fun openShow(s: Show) = Parental.guard("series", s.cat) { Nav.tab = 2; Nav.detail = s }

    Column(
        Modifier.fillMaxSize()
            .then(if (!env.tv) Modifier.imePadding() else Modifier)
            .focusProperties { }
            .padding(horizontal = 18.dp)
    ) {
        Row(Modifier.padding(top = 14.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Txt("Results for “$q”", 18.sp, ThemeColors.text, FontWeight.Bold, Modifier.weight(1f), maxLines = 1)
            Btn("Clear", { Nav.gq = "" }, icon = Ic.close)
        }

        // On phones the search box is shown above the results.
        if (!env.tv) {
            Box(Modifier.padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
                SearchBtn(nav.gq, onChange = { Nav.gq = it }, placeholder = "Search TV, movies & shows")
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
                    item { tabChipAll(r, tab, firstFr) { tab = 0 } }
                    item { tabChipChannels(r, tab) { tab = 1 } }
                    item { tabChipMovies(r, tab) { tab = 2 } }
                    item { tabChipShows(r, tab) { tab = 3 } }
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
                        item { chansHeader() }
                        // Channel ids must be unique within the list, because LazyColumn rejects
                        // duplicate keys.
                        items(chans, key = { it.id }) { c -> chanRow(c) }
                    }
                    if (tab == 0) {
                        if (movies.isNotEmpty()) {
                            item { moviesHeader(movies, pw, ::openMovie) }
                        }
                        if (shows.isNotEmpty()) {
                            item { showsHeader(shows, pw, ::openShow) }
                        }
                    } else if (tab == 2) {
                        // For example, 65 movies with 7 columns give 10 rows, and the last row
                        // holds 2.
                        items(count = movies.chunked(cols).size) { movies.chunked(cols)[it].let { row -> movieRow(row, pw, ::openMovie) } }
                    } else if (tab == 3) {
                        items(count = shows.chunked(cols).size) { shows.chunked(cols)[it].let { row -> showRow(row, pw, ::openShow) } }
                    }
                }
            }
        }
    }
}
