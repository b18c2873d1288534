/*
 * Shows a dialog in which a user marks the episodes of a show that they are missing and sends them
 * as one request to the panel API. It also holds the helpers that clean up titles and print
 * episode ranges. MissingEpisodes cleans the show name with requestTitle, then asks the panel for
 * season totals. Those totals and the library's own episode sets decide which season tabs appear
 * and how many chips each season shows. Taps go through toggleEp into the shared state whole and
 * eps; parts summarises that state with epRanges, and send turns it into the JSON body.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Matches bracketed text, a two-to-four-letter tag between pipes, or a year from 1900 to 2099 in
 * parentheses; requestTitle replaces each match with a space.
 */
private val reReqBr = Regex("\\[[^\\]]*]|\\|[A-Za-z]{2,4}\\||\\((?:19|20)\\d{2}\\)")
/**
 * Matches only at the start: a two- or three-capital-letter prefix followed by -, : or | and
 * whitespace, as in "EN - ".
 */
private val reReqLead = Regex("^\\s*[A-Z]{2,3}\\s*[-:|]\\s+")
private val reReqWs = Regex("\\s+")

/**
 * One episode number chip. When it is selected and not focused it gets the warn background; its
 * text turns dark when focused or selected, and muted when the episode is already in the library.
 */
@Composable
private fun EpChip(n: Int, on: Boolean, have: Boolean, onClick: () -> Unit) {
    FocusBox(Modifier, RoundedCornerShape(8.dp), onClick, selected = on, bg = AppColors.panel2, scale = false) { focused ->
        Box(
            Modifier.widthIn(min = 44.dp)
                .then(if (on && !focused) Modifier.background(AppColors.warn) else Modifier)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            Txt(
                n.toString(), 13.sp,
                if (focused || on) Color(0xFF111122) else if (have) AppColors.muted else AppColors.text,
                if (on) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}

@Composable
fun MissingEpisodes(show: Show, lib: List<Episode>, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val title = remember(show.id) { requestTitle(show.name) }
    val plName = remember { PlaylistName.INSTANCE.current() }
    // Maps each season to the episode numbers present in lib; for example S1E1, S1E2 and S2E1 give
    // {1: {1, 2}, 2: {1}}.
    val libBy = remember(lib) { lib.groupBy { it.season }.mapValues { g -> g.value.map { e -> e.num }.toSet() } }
    // Holds (season, episode total) pairs; it stays null unless the lookup succeeds and reports
    // found.
    var tm by remember { mutableStateOf<List<Pair<Int, Int>>?>(null) }
    var tmdb by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(true) }
    // look up the show's seasons and their episode totals
    LaunchedEffect(show.id) {
        // Any failure is swallowed, so tm stays null; checking still turns false, which hides the
        // lookup hint.
        try {
            // The year is sent as 0 when the show has none.
            val j = Net.panel("requests/info?kind=show&title=" + enc(title) + "&year=" + (show.year ?: 0))
            if (j.optBoolean("found")) {
                tmdb = str(j, "tmdb")
                tm = objs(j.optJSONArray("seasons") ?: JSONArray()).map { Pair(it.optInt("n"), it.optInt("eps")) }
            }
        } catch (e: Exception) {
        }
        checking = false
    }
    // Sorted union of the looked-up seasons and the library seasons above 0. For example, with no
    // lookup and library seasons {1, 2}, the tabs are 1, 2 and 3.
    val seasons = remember(tm, libBy) {
        val set = sortedSetOf<Int>()
        tm?.forEach { set.add(it.first) }
        set.addAll(libBy.keys.filter { it > 0 })
        // without lookup data, offer the season after the last one in the library
        if (tm == null) set.add((libBy.keys.maxOrNull() ?: 0) + 1)
        if (set.isEmpty()) set.add(1)
        set.toList()
    }
    val whole = remember { mutableStateListOf<Int>() }
    val eps = remember { mutableStateMapOf<Int, Set<Int>>() }
    // Starts on the highest library season, or on 1 when that is missing or 0; either way the
    // value is among the tabs.
    var cur by remember { mutableStateOf(libBy.keys.maxOrNull()?.takeIf { it > 0 } ?: 1) }
    var msg by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val firstFr = remember { FocusRequester() }
    AutoFocus(firstFr)
    // One summary line per season with a selection, such as "S1: E1-E4, E6"; it is rebuilt on each
    // recomposition from the state list and map.
    val parts = seasons.mapNotNull { n ->
        if (whole.contains(n)) "S$n: whole season"
        else eps[n]?.takeIf { it.isNotEmpty() }?.let { "S$n: " + epRanges(it) }
    }

    // Returns 0 for an unknown total. With count below, a total of 10 and a library max of 12 give
    // 12 chips, and an unknown total with a library max of 5 also gives 12.
    fun total(n: Int): Int = tm?.firstOrNull { it.first == n }?.second ?: 0

    // episodes to show for a season; 12 when the total is unknown
    fun count(n: Int): Int = maxOf(total(n), maxOf(libBy[n]?.maxOrNull() ?: 0, if (total(n) == 0) 12 else 0))

    // Tapping inside a season marked whole drops the whole flag and leaves only that episode
    // picked. Otherwise it flips that episode. A new set is stored each time so that the state map
    // registers the write.
    fun toggleEp(n: Int, e: Int) {
        if (whole.contains(n)) {
            whole.remove(n)
            eps[n] = setOf(e)
            return
        }
        val set = eps[n] ?: emptySet()
        eps[n] = if (e in set) set - e else set + e
    }

    // The sending flag blocks a second request while one is in flight.
    fun send() {
        if (sending) return
        if (parts.isEmpty()) {
            msg = "Tap the missing episodes first, or choose \u201cWhole season\u201d."
            return
        }
        sending = true
        msg = ""
        scope.launch {
            try {
                val missing = JSONArray()
                // Goes through the seasons in tab order. Whole seasons send "all": true, and
                // seasons with no picks are skipped.
                for (n in seasons) {
                    val o = if (whole.contains(n)) {
                        JSONObject().put("s", n).put("all", true)
                    } else {
                        val set = eps[n]?.takeIf { it.isNotEmpty() } ?: continue
                        JSONObject().put("s", n).put("eps", JSONArray(set.sorted()))
                    }
                    missing.put(o)
                }
                // Lists only the seasons that have library episodes, for example "S1: 8/10 · S2:
                // 3/—", with a dash when the total is unknown.
                val have = seasons.filter { libBy[it]?.isNotEmpty() == true }.joinToString(" \u00b7 ") { n ->
                    val tot = total(n)
                    "S$n: ${libBy[n]?.size ?: 0}/${if (tot > 0) "$tot" else "\u2014"}"
                }
                val body = JSONObject().put("rtype", "episodes").put("kind", "show").put("title", title)
                    .put("year", show.year ?: 0).put("tmdb", tmdb).put("poster", show.icon).put("source", "missing")
                    .put("playlists", JSONArray().also { if (!plName.isBlank()) it.put(plName) })
                    .put("missing", missing).put("have", have)
                // On success the dialog closes, and the return skips resetting sending.
                Net.panel("requests", "POST", body)
                Nav.toast = "Sent \u2014 thanks! Your provider will check it."
                close()
                return@launch
            } catch (e: ApiErr) {
                // The API's own error message is shown as it comes.
                msg = e.msg
            } catch (e: Exception) {
                msg = "Couldn\u2019t send. Check your connection and try again."
            }
            // Reached only after a failure, so the button works again for a retry.
            sending = false
        }
    }

    Modal(close) {
        DlgCard(w = 600.dp) {
            DlgTitle("Request missing episodes")
            Txt("Show the torrent name, season and missing episodes. Unsure about a detail? Add what you know — your provider will check Real-Debrid.", 12.sp, AppColors.muted)
            Sp(12)
            Txt(title, 14.sp, AppColors.text, FontWeight.Bold)
            Sp(8)
            PlaylistBadge(plName)
            Sp(12)
            // season tabs; the first one takes the initial focus
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                seasons.forEachIndexed { i, n ->
                    Box(if (i == 0) Modifier.focusRequester(firstFr) else Modifier) {
                        Btn("S$n", on = cur == n, small = true, onClick = { cur = n })
                    }
                }
            }
            Sp(12)
            // Uses the current season for the header, the whole-season toggle and the chip grid in
            // this pass.
            val n = cur
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Txt("Season $n", 13.sp, AppColors.text, FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // Turning whole on clears that season's single picks, so the request never carries
                // both.
                Btn("Whole season", on = whole.contains(n), small = true, onClick = {
                    if (whole.contains(n)) whole.remove(n) else { whole.add(n); eps.remove(n) }
                })
            }
            // The chips are laid out in rows of ten, so 12 chips make one row of 10 and one of 2.
            Sp(8)
            if (checking) Txt("Looking up total for this season…", 11.sp, AppColors.muted)
            (1..count(n)).chunked(10).forEach { row ->
                Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip shows as on when its season is whole or the episode is picked, and as
                    // have when the library already holds it.
                    row.forEach { e ->
                        EpChip(e, whole.contains(n) || eps[n]?.contains(e) == true, libBy[n]?.contains(e) == true) { toggleEp(n, e) }
                    }
                }
            }
            Sp(12)
            if (parts.isEmpty()) Txt("Tap the episodes you’re missing on your library, or choose “Whole season”.", 12.sp, AppColors.muted)
            else parts.forEach { Txt(it, 13.sp, AppColors.cyan) }
            if (msg.isNotEmpty()) { Sp(8); Txt(msg, 12.sp, AppColors.warn) }
            Sp(12)
            DlgActions {
                Btn("Cancel", onClick = close)
                // Disabled while a send is running, matching the guard in send.
                Btn(if (sending) "Sending…" else "Send to your provider 📬", primary = true, disabled = sending, onClick = { send() })
            }
        }
    }
}

// Dialog heading: bold title with a small gap below it.
@Composable
private fun DlgTitle(text: String) {
    Txt(text, 20.sp, AppColors.text, FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
}

// Dialog buttons, in one row at the end of the card.
@Composable
private fun DlgActions(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun PlaylistBadge(name: String) {
    // Draws nothing for a blank playlist name.
    if (name.isBlank()) return
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt("For playlist", 11.sp, AppColors.muted)
        Spacer(Modifier.width(8.dp))
        Tag(name, Color(0x3318D2FF), AppColors.cyan)
    }
}

// positive episode numbers as "E1-E4, E6" style ranges
fun epRanges(l: Collection<Int>): String {
    val s = l.filter { it > 0 }.distinct().sorted()
    val out = ArrayList<String>()
    var i = 0
    // Each pass extends j over consecutive numbers. For example, [6, 2, 1, 3, 4, 0] becomes [1, 2,
    // 3, 4, 6] and gives "E1-E4, E6". A run of only two is written as "E1, E2" rather than as a
    // range.
    while (i < s.size) {
        var j = i
        while (j + 1 < s.size && s[j + 1] == s[j] + 1) j++
        out.add(
            when (j) {
                i -> "E" + s[i]
                i + 1 -> "E" + s[i] + ", E" + s[j]
                else -> "E" + s[i] + "-E" + s[j]
            }
        )
        i = j + 1
    }
    return out.joinToString(", ")
}

/**
 * URL form encoding, so a space becomes "+".
 */
internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

fun requestTitle(raw: String): String {
    // Removes brackets, tags and years first, then the leading prefix, then collapses whitespace.
    // For example, "EN - Show [1080p] (2020)" becomes "Show".
    val s = reReqWs.replace(reReqLead.replace(reReqBr.replace(raw, " "), ""), " ").trim()
    // Falls back to the trimmed raw name when cleaning leaves nothing, as with "[x]".
    return if (s.isBlank()) raw.trim() else s
}
