package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The Sports tab: the events the live channels announce in their names (Events), filtered by
 * sport, each opening the channel picker for its channels.
 */
@Composable
fun SportsScreen() {
    val sport = remember { mutableStateOf("") }
    val pick = remember { mutableStateOf<SportEv?>(null) }
    val events = remember(Repo.channels, Repo.liveCats, Events.serverTz) { sportEvents() }
    val sports = events.map { it.sport }.distinct()
    val shown = if (sport.value == "") events else events.filter { it.sport == sport.value }
    val card = remember(shown) { SportsItemContent(shown, pick) }
    // An event picked signed out or before the lists loaded (SportEventPick) plays its best channel
    // once they are; with no channel matched, its picker stays open to choose one.
    LaunchedEffect(Nav.pendingSports, Repo.channels, Repo.sys) {
        val ev = Nav.pendingSports ?: return@LaunchedEffect
        if (Repo.session == null || Repo.channels.isEmpty()) return@LaunchedEffect
        val h = withContext(Dispatchers.Default) { loadChannels(ev) }.firstOrNull()
        // Cleared after the lookup: the change restarts this effect, which would cancel it.
        Nav.pendingSports = null
        if (h == null) { pick.value = ev; return@LaunchedEffect }
        pick.value = null
        playChannel(Repo.channels, h.c)
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Txt("Sports", 22.sp, ThemeColors.text, FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { AllSportsChipContent(sport)(this) }
            items(sports.size, contentType = SportItemContentType(SportItemNullType, sports)) { i -> SportItemContent(sports, sport)(this, i) }
        }
        Spacer(Modifier.height(12.dp))
        if (shown.isEmpty()) Txt("No events in your channels right now.", 14.sp, ThemeColors.muted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown.size, key = SportsItemKey(SportEvIdSelector, shown), contentType = SportsItemType(SportsItemNullType, shown)) { i -> card(this, i) }
        }
    }
    pick.value?.let { ev -> ChannelPicker(ev) { pick.value = null } }
}

/** One event: its picture, name, sport and league, and when it starts. */
@Composable
fun EventCard(ev: SportEv, onPick: () -> Unit) {
    FocusBox(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), onClick = onPick) { f ->
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (ev.thumb.isNotBlank()) AsyncImage(ev.thumb, null, Modifier.size(40.dp), contentScale = ContentScale.Fit)
            else Initials(ev.name, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Txt(ev.name, 15.sp, if (f) ThemeColors.bg else ThemeColors.text, FontWeight.Bold, maxLines = 2)
                Txt(listOf(ev.sport, ev.league, evTime(ev.start)).filter { it.isNotBlank() }.joinToString("  ·  "),
                    12.sp, if (f) Color(0xFF444455) else ThemeColors.muted, maxLines = 1)
            }
        }
    }
}

/**
 * A card's pick: opens the channel picker for [ev] (PickEventAction). Signed out or before the
 * live list has loaded, [Nav.pendingSports] keeps it too, to be played once it has.
 */
fun SportEventPick(ev: SportEv, pick: MutableState<SportEv?>): () -> Unit = {
    if (Repo.session == null || Repo.channels.isEmpty()) Nav.pendingSports = ev
    PickEventAction(ev, pick)()
}

/** The channel picker for [ev]: its matched channels, or a search of all channels. */
@Composable
private fun ChannelPicker(ev: SportEv, close: () -> Unit) {
    val ready = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(true) }
    val all = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val loadError = remember { mutableStateOf("") }
    val firstFocus = remember { FocusRequester() }
    var list by remember { mutableStateOf(emptyList<Hit>()) }
    LaunchedEffect(Repo.channels) { ready.value = Repo.channels.isNotEmpty() }
    LaunchedEffect(ready.value, all.value, query.value) {
        if (!ready.value) return@LaunchedEffect
        busy.value = true
        list = withContext(Dispatchers.Default) { if (all.value) searchResults(ev, query) else loadChannels(ev) }
        busy.value = false
    }
    Modal(onDismiss = close) {
        DlgCard(width = 520.dp) {
            ChannelPickerDialogContent(ev, list, ready, busy, all, query, firstFocus, close, loadError)(this)
        }
    }
}

/**
 * The events of the live channels in sport categories (SportMatch.sportCat) whose names carry an
 * event time (Events.parse), soonest first; the category is the sport, the channel the broadcaster.
 */
private fun sportEvents(): List<SportEv> {
    val cn = liveCatNames()
    val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return Repo.channels.mapNotNull { c ->
        val cat = cn[c.cat] ?: ""
        val e = if (SportMatch.sportCat(cat)) Events.parse(c.name) else null
        e?.let { SportEv(c.id.toString(), cat, "", it.title, "", "", "", "", "", c.icon, iso.format(Date(it.start * 1000)), "", null, null, "", listOf(c.name)) to it.start }
    }.sortedBy { it.second }.map { it.first }
}
