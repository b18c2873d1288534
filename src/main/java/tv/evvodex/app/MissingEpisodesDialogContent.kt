/*
 * Lays out the missing-episodes dialog body as a column with a bounded width. The upper part
 * scrolls, while the send and cancel buttons stay below it. The caller owns all the state: cur
 * picks the season shown, and libBy, count and total are looked up by that season number on every
 * recomposition. Season tabs, episode chips and season actions are passed in as slots, and the
 * chips and actions receive the current season's library set and missing count. The composable
 * only reads its state holders and passes clicks on through onSend and close.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body of the "missing episodes" dialog card: header, season tabs, what the library already has,
 * the episode pickers, the chosen list and the send / cancel buttons.
 */
@Composable
internal fun ColumnScope.MissingEpisodesDialogContent(
    libBy: Map<Int, Set<Int>>,
    parts: List<String>,
    plName: String,
    title: String,
    show: Show,
    cur: MutableState<Int>,
    checking: MutableState<Boolean>,
    msg: MutableState<String>,
    sending: MutableState<Boolean>,
    count: (Int) -> Int,
    total: (Int) -> Int,
    seasonTabs: LazyListScope.() -> Unit,
    episodeChips: @Composable (have: Set<Int>, missing: Int) -> Unit,
    seasonActions: @Composable (have: Set<Int>, missing: Int) -> Unit,
    onSend: () -> Unit,
    close: () -> Unit,
) {
    Column(Modifier.widthIn(max = 560.dp)) {
        // With weight(1f, fill = false), the scrolling section can shrink when the dialog's height
        // is limited, which keeps the button row below it on screen. Because fill is false, a
        // short section does not stretch to take up the spare height.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Ic.info, AppColors.warn, Color(0x26FFB020), 44, 13, Color(0x55FFB020))
                Spacer(Modifier.width(12.dp))
                Column {
                    Txt("Missing episodes", 18.sp, AppColors.text, FontWeight.Bold)
                    Txt(title + (show.year?.let { " ($it)" } ?: ""), 12.sp, AppColors.muted, maxLines = 1)
                }
            }
            Spacer(Modifier.height(10.dp))
            Txt("Tap the episodes that are missing. Dim numbers are already in your library.",
                12.sp, AppColors.muted, lineHeight = 17.sp)
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = seasonTabs)
            Spacer(Modifier.height(10.dp))
            // A season with no entry in libBy falls back to an empty set, which selects the "isn't
            // in your library at all" line below.
            val have = libBy[cur.value] ?: emptySet()
            val missing = count(cur.value)
            // The TMDB count is added only when total is larger than what the library holds. For
            // example, with three episodes held and a total of 10, the line ends with " · TMDB
            // lists 10 episodes".
            Txt(if (have.isEmpty()) "Season ${cur.value} isn\u2019t in your library at all."
                else "In your library: " + epRanges(have) +
                     if (total(cur.value) > have.size) " \u00b7 TMDB lists ${total(cur.value)} episodes" else "",
                12.sp, AppColors.muted)
            Spacer(Modifier.height(8.dp))
            FlowRowCompat { episodeChips(have, missing) }
            Spacer(Modifier.height(8.dp))
            FlowRowCompat { seasonActions(have, missing) }
            Spacer(Modifier.height(12.dp))
            // With no parts, a checking or idle hint is shown. Otherwise the parts are joined with
            // a spaced bar, so A and B become "Missing: A   |   B".
            val item = if (parts.isEmpty()) {
                if (checking.value) "Checking the episode list\u2026" else "Nothing chosen yet."
            } else "Missing: " + parts.joinToString("   |   ")
            Txt(item, 13.sp,
                if (parts.isEmpty()) AppColors.muted else AppColors.warn,
                FontWeight.SemiBold, lineHeight = 18.sp)
            Spacer(Modifier.height(10.dp))
            PlaylistBadge(plName)
            // Because isNotBlank is used, a message made only of whitespace is not shown.
            if (msg.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Txt(msg.value, 12.sp, AppColors.bad, FontWeight.SemiBold, lineHeight = 17.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp, Alignment.End)) {
            Btn(if (sending.value) "Sending\u2026" else "Send to my provider", onSend, icon = Ic.send)
            Btn("Cancel", close, Modifier, false)
        }
    }
}
