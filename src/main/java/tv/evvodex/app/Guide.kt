package tv.evvodex.app

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

// The Live tab: on TV a category column beside a 150-minute programme grid under a preview of the
// playing channel; on phones a chip row over channel rows with the programme on now and next.

/** Left edge of the grid window: the current time rounded down to the half hour (seconds). */
private fun windowStart(t: Long = Epg.now()): Long = t - t % 1800

private val hm = SimpleDateFormat("HH:mm", Locale.getDefault())
private fun hm(sec: Long): String = hm.format(Date(sec * 1000))

@Composable
fun GuideScreen() {
    DisposableEffect(Unit, GuideScreenEffect)
    // category ("all", "fav", "hist" or a category id) and a name filter, shared by both layouts
    val cat = remember { mutableStateOf(Nav.startCat ?: "all") }
    val q = remember { mutableStateOf("") }
    LaunchedEffect(Nav.startCat) { Nav.startCat?.let { cat.value = it; Nav.startCat = null } }
    // channels of the chosen category; blocked categories stay out
    Nav.histVer; Repo.favVer
    val base = when (cat.value) {
        "all" -> Repo.channels
        "fav" -> Repo.favs().let { f -> Repo.channels.filter { it.id.toString() in f } }
        "hist" -> { val byId = Repo.channels.associateBy { it.id }; history("live").mapNotNull { byId[it] } }
        else -> Repo.liveByCat[cat.value] ?: Repo.channels.filter { it.cat == cat.value }
    }
    val query = q.value.trim()
    val list = Parental.filterChans(base).filter { query.isEmpty() || it.name.contains(query, true) }
    if (Env.tv) TvGuide(cat, q, list) else PhoneGuide(cat, q, list)
}

@Composable
private fun TvGuide(cat: MutableState<String>, q: MutableState<String>, list: List<Chan>) {
    val scope = rememberCoroutineScope()
    val catLs = rememberLazyListState()
    val gridLs = rememberLazyListState()
    val catFr = remember { HashMap<String, FocusRequester>() }
    val rowFr = remember { HashMap<Int, FocusRequester>() }
    val wantGrid = remember { mutableStateOf(false) }
    val curT = remember { mutableStateOf(0L) }          // cursor time, 0 = follow now
    val viewStart = remember { mutableStateOf(windowStart()) }
    val epgTick = remember { mutableStateOf(0) }
    val jump = remember { mutableStateOf(false) }
    val key = remember { LongArray(2) }                 // typed channel number, time of the last digit
    val focused = remember { mutableStateOf<Chan?>(null) }
    val focReq = remember { mutableStateOf<Pair<Chan, Float>?>(null) }
    val hovReq = remember { mutableStateOf<Pair<Chan, Float>?>(null) }
    val vis = CatPrefs.visible("live")
    val catKeys = buildList {
        if (q.value.isNotBlank()) add("clearq")
        add("all"); add("fav"); add("hist")
        vis.forEach { add(it.id) }
    }
    // the grid moves with the clock: once a minute, keeping a window that still shows now
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            epgTick.value++
            if (curT.value == 0L && Epg.now() >= viewStart.value + 3600) viewStart.value = windowStart()
        }
    }
    // Back and the rail's Right key land on the selected category
    DisposableEffect(catKeys) {
        Nav.focusCats = FocusCatsAction(scope, catKeys, catLs, cat)
        FocusCatsDisposable()
    }
    // into the grid: the playing channel's row, else the first one
    fun focusRow() {
        val i = list.indexOfFirst { it.id == Nav.liveId }.coerceAtLeast(0)
        val c = list.getOrNull(i) ?: return
        scope.launch {
            runCatching { centre(gridLs, i, false) }
            delay(60)
            runCatching { rowFr[c.id]?.requestFocus() }
        }
    }
    LaunchedEffect(wantGrid.value) { if (wantGrid.value) { wantGrid.value = false; focusRow() } }
    LaunchedEffect(Nav.focusLive) { if (Nav.focusWant) { Nav.focusWant = false; focusRow() } }
    // a typed channel number is tuned to once no digit follows for 1.2 s
    LaunchedEffect(jump.value) {
        if (!jump.value) return@LaunchedEffect
        while (SystemClock.uptimeMillis() - key[1] < 1200) delay(100)
        val n = key[0]; key[0] = 0; jump.value = false
        val i = list.indexOfFirst { it.num.toLong() == n }
        if (i < 0) { Nav.toast = "No channel $n here"; return@LaunchedEffect }
        runCatching { centre(gridLs, i, false) }
        delay(60)
        runCatching { rowFr[list[i].id]?.requestFocus() }
    }

    Row(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.width(250.dp).fillMaxHeight().onFocusChanged(TvGuideCategoriesFocus),
            catLs,
            PaddingValues(horizontal = 10.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = TvGuideCategoryItems(catKeys, catFr, q, cat, vis, scope, catLs, wantGrid, curT, viewStart),
        )
        Column(Modifier.weight(1f).fillMaxHeight().onFocusChanged(TvGuideGridFocus)) {
            GuidePreview(focused.value, hovReq.value?.first, curT.value, epgTick.value)
            TimeBar(viewStart.value)
            if (list.isEmpty()) GuideEmpty(cat, "Hold OK on a channel") else LazyColumn(Modifier.fillMaxSize(), gridLs, PaddingValues(bottom = 24.dp)) {
                items(
                    list.size, GuideItemsKey(TvGuideChanIdMapper, list), GuideItemsType(list),
                ) { GuideItemContent(list, rowFr, viewStart, curT, epgTick, list, key, jump, scope, catKeys, catLs, cat, focused, focReq, hovReq)(this, it) }
            }
        }
    }
}

/** The playing channel with its programme, beside the programme under the cursor. */
@Composable
private fun GuidePreview(focused: Chan?, hovered: Chan?, cursorT: Long, tick: Int) {
    tick
    val now = Epg.now()
    val playing = Repo.channels.firstOrNull { it.id == Nav.liveId }?.takeIf { Player.current?.live == true }
    Row(Modifier.fillMaxWidth().height(150.dp).padding(start = 8.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)) {
        Box(Modifier.width(260.dp).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Color.Black).padding(12.dp)) {
            if (playing == null) Txt("Pick a channel to watch", 13.sp, C.muted, modifier = Modifier.align(Alignment.Center))
            else Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ChanLogo(playing, 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Txt(playing.name, 14.sp, C.text, FontWeight.SemiBold, maxLines = 1)
                }
                val p = Epg.current(playing.ek)
                if (p != null) {
                    Spacer(Modifier.height(10.dp))
                    Txt(p.title, 13.sp, C.text, maxLines = 1)
                    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(C.panel2)) {
                        Box(Modifier.fillMaxWidth(((now - p.start).toFloat() / (p.end - p.start)).coerceIn(0f, 1f)).fillMaxHeight().background(C.accent))
                    }
                }
                Txt("OK on the channel: full screen", 11.sp, C.muted, maxLines = 1)
            }
        }
        Spacer(Modifier.width(16.dp))
        val c = hovered ?: focused
        Column(Modifier.weight(1f).fillMaxHeight()) {
            if (c != null) {
                val t = cursorT.takeIf { it > 0 } ?: now
                val p = gridProgs(c).firstOrNull { it.start <= t && it.end > t }
                Txt(c.name, 12.sp, C.muted, maxLines = 1)
                if (p != null) {
                    Txt(p.title, 18.sp, C.text, FontWeight.SemiBold, maxLines = 1)
                    Txt(hm(p.start) + " – " + hm(p.end) + (if (p.end <= now && canReplay(c, p)) "  ·  OK to replay" else ""), 12.sp, C.accent, maxLines = 1)
                    if (p.desc.isNotBlank()) Txt(p.desc, 12.sp, C.muted, maxLines = 3)
                }
            }
        }
    }
}

/** Half-hour marks over the grid, aligned with GridRowBoxContent's 150 minutes. */
@Composable
private fun TimeBar(base: Long) {
    Row(Modifier.fillMaxWidth().height(24.dp)) {
        Spacer(Modifier.width(GUIDE_CHAN_W))
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
            val w = maxWidth / 5
            for (i in 0 until 5) Txt(hm(base + i * 1800L), 11.sp, C.muted, modifier = Modifier.offset(w * i).padding(start = 4.dp))
        }
    }
}

private val GUIDE_CHAN_W = 230.dp

/** Category row of the TV guide's column. */
@Composable
fun CatRow(
    label: String,
    count: Int?,
    sel: Boolean,
    onFocus: () -> Unit,     // Right: into the grid
    fr: FocusRequester,
    edge: Int,               // -1 first row, 1 last row, 0 else
    onKey: (Boolean) -> Unit, // past the first (false) or last (true) row
    acc: () -> Unit,         // gained focus
    icon: ImageVector?,
    onClick: () -> Unit,
) {
    FocusBox(
        Modifier.fillMaxWidth().focusRequester(fr)
            .then(if (sel) Modifier.focusRequester(Nav.catsFr) else Modifier)
            .onFocusChanged { if (it.isFocused) acc() }
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when {
                    e.key == Key.DirectionRight -> { onFocus(); true }
                    e.key == Key.DirectionUp && edge == -1 -> { onKey(false); true }
                    e.key == Key.DirectionDown && edge == 1 -> { onKey(true); true }
                    else -> false
                }
            },
        RoundedCornerShape(10.dp), onClick,
        selected = sel, bg = if (sel) C.accent.copy(alpha = 0.18f) else Color.Transparent, scale = false,
    ) { f ->
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) { Icon2(icon, if (f) C.bg else C.muted, 15.dp); Spacer(Modifier.width(8.dp)) }
            Txt(label, 14.sp, if (f) C.bg else if (sel) C.text else C.muted, if (sel) FontWeight.SemiBold else FontWeight.Medium, Modifier.weight(1f), maxLines = 1)
            if (count != null) Txt(count.toString(), 12.sp, if (f) C.bg else C.muted)
        }
    }
}

/** One channel of the TV grid: number, logo and name, then its programmes across the window. */
@Composable
fun GridRow(
    num: Int,
    c: Chan,
    base: Long,
    cursorT: Long?,
    tick: Int,
    modifier: Modifier,
    isCur: Boolean,
    onFocus: (Float) -> Unit,
    onHover: (Boolean, Float) -> Unit,
    onLong: () -> Unit,
    onClick: () -> Unit,
) {
    var y by remember { mutableFloatStateOf(0f) }
    FocusBox(
        modifier.fillMaxWidth().height(58.dp)
            .onGloballyPositioned { y = it.boundsInRoot().top }
            .onFocusChanged { if (it.isFocused) onFocus(y) }
            .pointerInput(c.id) {
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        if (e.type == PointerEventType.Enter) onHover(true, y)
                        else if (e.type == PointerEventType.Exit) onHover(false, y)
                    }
                }
            },
        RoundedCornerShape(10.dp), onClick, onLong,
        bg = if (isCur) Color(0x1A7C5CFF) else Color.Transparent, scale = false, focusColor = Color(0x1FFFFFFF),
    ) { f ->
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.width(GUIDE_CHAN_W).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt((c.num.takeIf { it > 0 } ?: num).toString(), 12.sp, C.muted, modifier = Modifier.width(34.dp), maxLines = 1)
                ChanLogo(c, 38.dp)
                Spacer(Modifier.width(10.dp))
                Txt(c.name, 14.sp, if (isCur) C.accent else C.text, FontWeight.SemiBold, Modifier.weight(1f, fill = false), maxLines = 1)
                if (Repo.isFav(c.id)) { Spacer(Modifier.width(6.dp)); Icon2(Ic.star, C.warn, 13.dp) }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                with(GridRowBoxContent(c, tick, cursorT, base, f)) { invoke() }
            }
        }
    }
}

/** What the channel list says while it is empty: loading, or nothing in the chosen category. */
@Composable
private fun GuideEmpty(cat: MutableState<String>, hold: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Txt(
        when {
            Repo.channels.isEmpty() -> "Loading channels…"
            cat.value == "fav" -> "No favourites yet. $hold to add it."
            cat.value == "hist" -> "Channels you watch show up here."
            else -> "No channels here"
        }, 14.sp, C.muted,
    )
}

/** Programmes of a channel for the grid: the XMLTV guide, else the short EPG. */
fun gridProgs(c: Chan): List<Prog> = Epg.forChannel(c.ek)

/** A programme can be replayed once it has ended, while the channel's archive still holds it. */
fun canReplay(c: Chan, p: Prog): Boolean {
    val now = Epg.now()
    return c.arch > 0 && p.end <= now && p.start >= now - c.arch * 86_400L
}

/**
 * OK on a row: a past programme under the cursor plays from the archive; otherwise the channel is
 * tuned, or, when it already plays in the preview, the player comes back full screen.
 */
internal fun tvGuideClickRow(list: List<Chan>, curT: MutableState<Long>, scope: CoroutineScope, c: Chan, live: Boolean) {
    val now = Epg.now()
    val t = curT.value
    val p = if (t > 0) gridProgs(c).firstOrNull { it.start <= t && it.end > t } else null
    if (p != null && p.end <= now) {
        if (canReplay(c, p)) replay(list, c, p, scope)
        else Nav.toast = "${c.name} keeps no recording of ${p.title}"
        return
    }
    val cur = Player.current
    if (live && cur != null) { Player.cap(false); Nav.play = cur }
    else playChannel(list, c)
}

/** Plays a past programme through the provider's catch-up URLs, behind the same guards as a tune. */
private fun replay(list: List<Chan>, c: Chan, p: Prog, scope: CoroutineScope) {
    if (Vpn.blocked()) return
    Parental.guardChan(c) {
        val x = Repo.xtLive ?: return@guardChan
        scope.launch {
            val urls = runCatching { x.catchupUrls(c.id, p.start, ((p.end - p.start) / 60).toInt()) }
                .getOrElse { Nav.toast = "Couldn't open the recording"; return@launch }
            val chans = if (list.any { it.id == c.id }) list else listOf(c)
            val req = PlayReq(
                title = p.title, urls = urls, subtitle = c.name, replayOf = c.id,
                chans = chans, index = chans.indexOfFirst { it.id == c.id }.coerceAtLeast(0), xt = x,
            )
            Nav.play = req
            Player.start(req)
        }
    }
}

/**
 * Keys on a grid row. Left and Right move the cursor a programme at a time (into the past only as
 * far as the channel's archive; Left from the live programme goes to the categories), digits type
 * a channel number to jump to.
 */
internal fun tvGuideRowKey(
    list: List<Chan>, key: LongArray, jump: MutableState<Boolean>, curT: MutableState<Long>,
    viewStart: MutableState<Long>, scope: CoroutineScope, catKeys: List<String>, catLs: LazyListState,
    cat: MutableState<String>, c: Chan, e: KeyEvent,
): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
    val now = Epg.now()
    val cur = curT.value.takeIf { it > 0 } ?: now
    val progs = gridProgs(c)
    val at = progs.firstOrNull { it.start <= cur && it.end > cur }
    val onNow = at == null || (at.start <= now && at.end > now)
    when (e.key) {
        Key.DirectionLeft -> {
            val from = at?.start ?: cur
            val prev = progs.lastOrNull { it.start < from }
            // the oldest moment that can still be played
            val floor = if (c.arch > 0) now - c.arch * 86_400L else now
            if (prev == null || prev.end <= floor) {
                if (onNow) focusCats(scope, catKeys, catLs, cat)
                return true
            }
            curT.value = if (prev.end > now) 0L else prev.start
            if (prev.start < viewStart.value) viewStart.value = windowStart(prev.start)
            if (curT.value == 0L) viewStart.value = windowStart()
            return true
        }
        Key.DirectionRight -> {
            val next = progs.firstOrNull { it.start >= (at?.end ?: (cur + 1)) } ?: return true
            curT.value = if (next.start <= now) 0L else next.start
            while (next.start >= viewStart.value + 9000 - 1800) viewStart.value += 1800
            return true
        }
        else -> {
            val d = DIGITS.indexOf(e.key)
            if (d < 0) return false
            val t = SystemClock.uptimeMillis()
            key[0] = (if (t - key[1] > 1500) 0L else key[0]) * 10 + d
            key[1] = t
            jump.value = true
            return true
        }
    }
}

private val DIGITS = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)

/** Shows a category: behind the PIN when it is locked; the cursor and window go back to now. */
internal fun pickCat(cat: MutableState<String>, q: MutableState<String>, curT: MutableState<Long>, viewStart: MutableState<Long>, id: String) {
    Parental.guard("live", id) {
        cat.value = id
        q.value = ""
        curT.value = 0L
        viewStart.value = windowStart()
    }
}

/** Asks the TV guide to move focus into the grid. */
internal fun focusGrid(wantGrid: MutableState<Boolean>) { wantGrid.value = true }

/** Up from the first category goes to the last one, down from the last to the first. */
internal fun wrapCat(catKeys: List<String>, scope: CoroutineScope, catLs: LazyListState, catFr: HashMap<String, FocusRequester>, cat: MutableState<String>, down: Boolean) {
    val i = if (down) 0 else catKeys.lastIndex
    if (i < 0) return
    scope.launch {
        runCatching { catLs.scrollToItem(i) }
        delay(60)
        runCatching { catFr[catKeys[i]]?.requestFocus() }
    }
}

/** Brings the selected category into view and focuses it. */
internal fun focusCats(scope: CoroutineScope, catKeys: List<String>, catLs: LazyListState, cat: MutableState<String>) {
    scope.launch {
        runCatching { centre(catLs, catKeys.indexOf(cat.value).coerceAtLeast(0), false) }
        delay(60)
        runCatching { Nav.catsFr.requestFocus() }
    }
}

/** Scrolls a list so item [i] sits in the middle of what is shown. */
suspend fun centre(ls: LazyListState, i: Int, animate: Boolean = true) {
    val shown = ls.layoutInfo.visibleItemsInfo.size
    val top = (i - shown / 2).coerceAtLeast(0)
    if (animate) ls.animateScrollToItem(top) else ls.scrollToItem(top)
}

@Composable
private fun PhoneGuide(cat: MutableState<String>, q: MutableState<String>, list: List<Chan>) {
    val tick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); tick.value++ } }
    val vis = CatPrefs.visible("live")
    val listState = rememberLazyListState()
    LaunchedEffect(cat.value) { runCatching { listState.scrollToItem(0) } }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            SearchBtn(Nav.gq, PhoneGuideGqSetter, "Search channels, movies, shows")
        }
        LazyRow(
            Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item("all") { with(PhoneGuideAllChip(cat)) { invoke() } }
            item("fav") { with(PhoneGuideFavChip(cat)) { invoke() } }
            item("hist") { with(PhoneGuideHistChip(cat)) { invoke() } }
            items(vis.size, PhoneGuideItemsKey(PhoneGuideCatId, vis), PhoneGuideItemsType(PhoneGuideItemsNoType, vis)) {
                PhoneGuideCategoryChip(vis, cat, q)(this, it)
            }
        }
        Spacer(Modifier.height(6.dp))
        if (list.isEmpty()) GuideEmpty(cat, "Hold a channel") else LazyColumn(Modifier.fillMaxSize(), listState) {
            items(list.size, PhoneGuideItemKey(ChanIdKey, list), PhoneGuideItemType(list)) {
                PhoneGuideChannelItem(list, tick, list)(this, it)
            }
        }
    }
}
