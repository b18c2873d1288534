/*
 * Renders the detail page for one title and starts movie playback. DetailScreen casts its argument
 * to Vod or Show and checks the rating gate. A LaunchedEffect keyed on the title then loads extra
 * info, plus episodes for shows, into remembered state. The layout reads that state and falls back
 * to the Vod or Show fields wherever it is still empty. The Play or Resume button calls playMovie,
 * which checks the VPN and parental rules before setting Nav.play.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The detail page of Nav.detail, a Vod or a Show: backdrop, cover, facts, plot, cast and director,
 * My list, play with resume for movies, season tabs and episodes for shows, and the missing
 * episodes request. A title above the profile's age limit shows the AgeGate instead.
 */
@Composable
fun DetailScreen(d: Any) {
    // When d is not a Vod it must be a Show, because the s!! reads below depend on it.
    val v = d as? Vod
    val s = d as? Show
    val movie = v != null
    val id = v?.id ?: s!!.id
    val title = v?.name ?: s!!.name
    val year = v?.year ?: s?.year
    val kind = if (movie) "movie" else "show"
    // ck keys My list and the parental categories, while kind keys ratings and history.
    val ck = if (movie) "vod" else "series"
    // A gated title returns here, so no info load or state is set up for it.
    if (!Ratings.ok(kind, id)) { AgeGate(kind, id, title, year ?: 0, VodDetailScreenClose); return }

    // Movies start from VodInfoCache, so a revisit shows its facts at once; shows start with null
    // and always load.
    var info by remember(d) { mutableStateOf(if (movie) VodInfoCache.INSTANCE.m[id] else null) }
    var eps by remember(d) { mutableStateOf<List<Episode>>(emptyList()) }
    // Keyed on d, so it reruns for each title. A failed load is swallowed, leaving info null and
    // eps empty, and the page then uses the Vod or Show fields.
    LaunchedEffect(d) {
        runCatching {
            // Movie info is fetched only on a cache miss and is stored for the next visit.
            if (v != null) { if (info == null) info = Repo.xtVod!!.vodInfo(id).also { VodInfoCache.INSTANCE.m[id] = it } }
            else Repo.xtSeries!!.seriesEpisodes(id).let { info = it.first; eps = it.second }
        }
    }
    // My list holds ids as strings, hence toString.
    var my by remember(d) { mutableStateOf(Repo.myList(ck).contains(id.toString())) }
    var askMissing by remember(d) { mutableStateOf(false) }
    // Seasons keep the order in which they first appear in eps.
    val seasons = eps.map { it.season }.distinct()
    val season = remember(d) { mutableStateOf(0) }
    // Keeps the selection valid: the initial 0, or any season missing from eps, snaps to the first
    // one, so seasons [1, 2] turn 0 into 1.
    if (seasons.isNotEmpty() && season.value !in seasons) season.value = seasons.first()
    val seasonFr = remember { FocusRequester() }
    val playFr = remember { FocusRequester() }
    // For shows the My list button carries playFr, so the first button gets focus on both kinds.
    AutoFocus(playFr)
    val i = info
    val img = v?.icon ?: s!!.icon

    Box(Modifier.fillMaxSize()) {
        // Blank values count as missing, so the chain is the info backdrop, then the show
        // backdrop, then the cover image.
        VodComposables.backdrop((i?.backdrop ?: "").ifBlank { s?.backdrop ?: "" }.ifBlank { img })
        LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(24.dp)) {
            item {
                Row {
                    AsyncImage(img, title, Modifier.width(150.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(20.dp))
                    Column(Modifier.weight(1f)) {
                        Txt(title, 26.sp, C.text, FontWeight.Bold, maxLines = 2)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A zero or negative info rating falls back to the Vod or Show rating.
                            val rating = i?.rating?.takeIf { it > 0 } ?: v?.rating ?: s!!.rating
                            // Blank or null parts are dropped, so year "2021", a blank genre, "1h
                            // 50m" and rating 7.5 give "2021 · 1h 50m · ★ 7.5".
                            val facts = listOfNotNull(
                                (i?.year?.ifBlank { null } ?: year?.toString()), i?.genre?.ifBlank { null }, i?.duration?.ifBlank { null },
                                rating.takeIf { it > 0 }?.let { "\u2605 $it" }
                            )
                            Txt(facts.joinToString(" \u00b7 "), 13.sp, C.muted)
                            val age = Ratings.get(kind, id)
                            // A negative age means no known rating, so no badge is shown.
                            if (age >= 0) { Spacer(Modifier.width(8.dp)); AgeBadge(age) }
                        }
                        Spacer(Modifier.height(10.dp))
                        val plot = i?.plot?.ifBlank { null } ?: s?.plot ?: ""
                        if (plot.isNotBlank()) Txt(plot, 14.sp, C.text, lineHeight = 20.sp, maxLines = 6)
                        // Passing the check means i is non-null here.
                        if (!i?.cast.isNullOrBlank()) Txt("Cast: " + i!!.cast, 12.sp, C.muted, maxLines = 2)
                        if (!i?.director.isNullOrBlank()) Txt("Director: " + i!!.director, 12.sp, C.muted, maxLines = 1)
                        Spacer(Modifier.height(14.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The label reads Resume once a position above zero is saved under the
                            // same key that playMovie passes as posKey.
                            if (v != null) Btn(
                                if (Store.pos("vod_${v.id}") > 0) "Resume" else "Play", remember(v) { { playMovie(v) } },
                                Modifier.focusRequester(playFr), icon = Ic.play
                            )
                            // my is flipped locally after the toggle, so the label changes without
                            // reading the list again.
                            Btn(if (my) "\u2713 My list" else "My list", { Repo.toggleMy(ck, id); my = !my }, if (v == null) Modifier.focusRequester(playFr) else Modifier, primary = false, icon = if (my) Ic.check else Ic.add)
                            if (s != null && Repo.feature("requests")) Btn("Missing episodes", { askMissing = true }, primary = false, icon = Ic.send)
                            Btn("Back", VodDetailScreenClose, primary = false, icon = Ic.back)
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
            }
            if (s != null) {
                VodDetailSeasonTabs(seasons, season, seasonFr)
                val list = eps.filter { it.season == season.value }
                items(list.size, VodDetailEpisodeKeyFn(VodDetailEpisodeKey, list), VodDetailEpisodeContentType(VodDetailEpisodeNullType, list)) {
                    VodDetailEpisodeItem(list, it, s.cat, id, title)
                }
            }
        }
    }
    // The dialog is drawn after the Box, on top of the page, and closing it clears askMissing.
    if (askMissing && s != null) MissingEpisodes(s, eps) { askMissing = false }
}

/** Plays a movie from its saved position; a VPN block or a required parental PIN stops it first. */
internal fun playMovie(v: Vod) {
    // Returns without a message, so a blocked attempt adds no history and starts no playback.
    if (Vpn.blocked() || Parental.needPin("vod", v.cat)) return
    addHistory("movie", v.id)
    // This posKey matches the Store.pos key used for the Resume label.
    Nav.play = PlayReq(v.name, listOf(Repo.vodUrl(v)), posKey = "vod_${v.id}")
}
