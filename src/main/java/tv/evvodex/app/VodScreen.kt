package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

/**
 * Tab 1 (movies) and tab 2 (shows): categories in a sidebar on TV or a chip row on phones, the
 * trending row, the phone hero, a "N titles" header with the query filter, and the poster grid.
 * While Nav.detail is set the tab shows that title's detail page instead; the category, query and
 * highlight are remembered above it, so Back returns to the same list.
 */
@Composable
fun VodScreen(movies: Boolean) {
    val ck = if (movies) "vod" else "series"
    val kind = if (movies) "movie" else "show"
    val cat = remember(movies) { mutableStateOf("recent") }
    val q = remember(movies) { mutableStateOf("") }
    val hi = remember(movies) { mutableStateOf<Any?>(null) }
    val missing = remember(movies) { mutableStateOf<Trend?>(null) }
    val focusIdx = remember(movies) { mutableStateOf(0) }
    LaunchedEffect(movies) { runCatching { (if (movies) LoadMoviesCall() else LoadShowsCall())(this) } }
    Nav.detail?.let { DetailScreen(it); return }

    val trend by produceState(emptyList<Trend>(), movies) { value = TrendCache.get(kind) }
    val blocked = CatPrefs.blockedNow(ck)
    val all: List<Item> = remember(Repo.movies, Repo.shows, movies, blocked) {
        (if (movies) Repo.movies.map { MItem(it) } else Repo.shows.map { SItem(it) }).filter { it.cat !in blocked }
    }
    val cats = CatPrefs.visible(ck)
    val counts = if (movies) Repo.vodCount else Repo.seriesCount
    Nav.histVer
    val listed = shownOf(all, cat.value, q.value, ck, kind)
    val showOn = Ratings.active(kind)
    LaunchedEffect(listed, showOn) {
        if (showOn) Ratings.ensure(kind, listed.map { Triple(it.id, it.title, ((it as? MItem)?.v?.year ?: (it as? SItem)?.s?.year) ?: 0) })
    }
    // Titles above the profile's age limit are left out of every list, as search does.
    val shown = if (showOn) listed.filter { Ratings.ok(kind, it.id) } else listed
    val heroData = heroOf(hi.value ?: trend.firstOrNull() ?: shown.firstOrNull(), movies, ck, kind, missing)
    val scope = rememberCoroutineScope()
    val catLs = rememberLazyListState()
    DisposableEffect(movies) {
        Nav.focusCats = VodCatSelectAction(scope, movies, catLs, q, cat)
        VodScreenDispose()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val side = if (Env.tv) 250.dp else 0.dp
        val pw = if (Env.tv) 140.dp else 104.dp
        val cols = ((maxWidth - side - 36.dp + 12.dp) / (pw + 12.dp)).toInt().coerceAtLeast(1)
        val content = VodContentLazyBlock(trend, shown, cols, heroData, q, movies, hi, ck, missing, cats, cat, pw, showOn, kind, focusIdx)
        if (Env.tv) Row(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.width(side).fillMaxHeight().focusRequester(Nav.catsFr).onFocusChanged(VodSectionSwitch),
                catLs, PaddingValues(10.dp),
                content = VodLazyContent(cats, q, cat, movies, all.size, ck, counts)
            )
            Column(Modifier.weight(1f).onFocusChanged(VodSectionChange)) {
                QueryField(q, movies)
                LazyColumn(Modifier.fillMaxSize(), content = content)
            }
        } else Column(Modifier.fillMaxSize()) {
            QueryField(q, movies)
            LazyRow(
                Modifier.fillMaxWidth(), catLs, PaddingValues(horizontal = 18.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item { VodRecentChip(cat) }
                item { VodMyListChip(cat) }
                item { VodRecentlyViewedChip(cat) }
                item { VodAllChip(movies, cat, q) }
                items(cats.size, VodCatItemsKey(VodCatIdKey, cats), VodCatItemsContentType(VodCatItemsNullType, cats)) {
                    with(VodCategoryItem(cats, ck, cat, q)) { invoke(it) }
                }
            }
            LazyColumn(Modifier.fillMaxSize(), content = content)
        }
    }
    missing.value?.let { t -> NotAvailableHost(t, kind) { missing.value = null } }
}

@Composable
private fun QueryField(q: MutableState<String>, movies: Boolean) {
    Row(Modifier.padding(start = 18.dp, end = 18.dp, top = 10.dp)) {
        Field(q.value, { q.value = it }, if (movies) "Filter movies" else "Filter shows", leading = Ic.search)
    }
}

/** The titles of a category ("recent", "my", "hist", "all" or an id); a query searches them all. */
private fun shownOf(all: List<Item>, cat: String, q: String, ck: String, kind: String): List<Item> {
    if (q.isNotBlank()) {
        val n = normTitle(q)
        return all.filter { normTitle(it.title).contains(n) }
    }
    return when (cat) {
        "recent" -> all.sortedWith(ItemAddedDescending())
        "my" -> Repo.myList(ck).let { my -> all.filter { it.id.toString() in my } }
        "hist" -> all.associateBy { it.id }.let { by -> history(kind).mapNotNull { by[it] } }
        "all" -> all
        else -> all.filter { it.cat == cat }
    }
}

/** The header title: the query, or the category's name. */
fun catTitle(cat: String, cats: List<Cat>, q: String, movies: Boolean): String = when {
    q.isNotBlank() -> "Results for \u201c" + q.trim() + "\u201d"
    cat == "recent" -> "Recently added"
    cat == "my" -> "My list"
    cat == "hist" -> "Recently Viewed"
    cat == "all" -> if (movies) "All movies" else "All shows"
    else -> cats.firstOrNull { it.id == cat }?.name ?: ""
}

/** Picks a provider category; a locked one asks for the PIN first. Like the other entries it clears the query. */
fun goCat(ck: String, cat: MutableState<String>, q: MutableState<String>, id: String) {
    Parental.guard(ck, id) { cat.value = id; q.value = "" }
}

/** Opens a poster's detail page; a title in a locked category asks for the PIN first. */
fun open(ck: String, item: Item) {
    Parental.guard(ck, item.cat) { Nav.detail = (item as? MItem)?.v ?: (item as SItem).s }
}

/** A trending title found in the library opens its detail page; any other offers a request. */
fun openTrend(movies: Boolean, ck: String, missing: MutableState<Trend?>, t: Trend) {
    val hit: Item? = if (movies) Repo.matchMovie(t)?.let { MItem(it) } else Repo.matchShow(t)?.let { SItem(it) }
    if (hit != null) open(ck, hit) else missing.value = t
}

private fun heroOf(x: Any?, movies: Boolean, ck: String, kind: String, missing: MutableState<Trend?>): HeroData? = when (x) {
    is Item -> {
        val year = (x as? MItem)?.v?.year ?: (x as? SItem)?.s?.year
        val age = Ratings.get(kind, x.id)
        HeroData(
            (if (movies) "m" else "s") + x.id, x.title,
            listOfNotNull(year?.toString(), x.rating.takeIf { it > 0 }?.let { "\u2605 $it" }).joinToString(" \u00b7 "),
            (x as? SItem)?.s?.plot ?: "", (x as? SItem)?.s?.backdrop?.ifBlank { null } ?: x.img,
            if (age >= 0) Ratings.label(age) else "", Ratings.colour(age), true, VodOpenPoster(x, ck)
        )
    }
    is Trend -> {
        val inLib = (if (movies) Repo.matchMovie(x) else Repo.matchShow(x)) != null
        HeroData(
            "t" + x.rank, x.title,
            listOfNotNull(x.year?.toString(), x.rating.takeIf { it > 0 }?.let { "\u2605 $it" }).joinToString(" \u00b7 "),
            x.overview, x.backdrop.ifBlank { x.poster }, "#${x.rank} trending", C.accent, inLib
        ) { openTrend(movies, ck, missing, x) }
    }
    else -> null
}

/** The not-available dialog around NotAvailableContent; requests only where the panel allows them. */
@Composable
private fun NotAvailableHost(t: Trend, kind: String, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember(t) { mutableStateOf("") }
    val msg = remember(t) { mutableStateOf("") }
    val sent = remember(t) { mutableStateOf(false) }
    // What the panel knew before: an earlier request for the title, and how far it got.
    val known = remember(t) { mutableStateOf(false) }
    LaunchedEffect(t) {
        runCatching { Net.panel("requests/info?kind=$kind&title=" + enc(t.title) + "&year=" + (t.year ?: 0)) }
            .getOrNull()?.optJSONArray("requested")?.optJSONObject(0)?.let { state.value = str(it, "state"); known.value = true }
    }
    val canReq = Repo.feature("requests") && !sent.value && !known.value
    val firstFr = remember { FocusRequester() }
    AutoFocus(firstFr, canReq)
    val cfg = Repo.config
    Modal(close) {
        DlgCard {
            with(NotAvailableContent(
                cfg, t, cfg?.let { str(it, "request_message") } ?: "", "", known.value, PlaylistName.INSTANCE.current(),
                Repo.session?.client ?: "", android.net.Uri.parse(Cfg.panel).host ?: "",
                state, msg, canReq, firstFr, close, scope, kind, sent
            )) { Content() }
        }
    }
}
