/*
 * Lays out the channel-picker dialog for one sport event inside a column: a centred title with
 * time and venue, a body chosen by state, then a row of buttons. The body checks Repo.xtLive
 * first, then the ready and busy flags, and only then shows the search field, hint text and
 * channel list. The all flag is shared with ChannelQueryChange and the "Search all channels"
 * button. Setting all shows the search box and hides the event-match hint.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The channel picker dialog body. */
internal class ChannelPickerDialogContent(
    private val event: SportEv,
    private val list: List<Hit>,
    private val ready: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val all: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val firstFocus: FocusRequester,
    private val close: () -> Unit,
    private val loadError: MutableState<String>,
) {

    @Composable
    operator fun invoke(dlgCard: ColumnScope) {
        with(dlgCard) {
        // Shows "home vs away" only when both team names are non-blank; with home "A" and a blank
        // away, the event name is shown instead.
        Txt(if (event.home.isNotBlank() && event.away.isNotBlank()) "${event.home} vs ${event.away}" else event.name,
            fontSize = 18.sp, color = ThemeColors.text, textAlign = TextAlign.Center, maxLines = 2)
        Txt(evTime(event.start) + if (event.venue.isNotBlank()) "  ·  ${event.venue}" else "",
            fontSize = 12.sp, color = ThemeColors.muted)
        if (event.channels.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Txt("Broadcast on: " + event.channels.joinToString(", "),
                fontSize = 12.sp, color = ThemeColors.muted,
                lineHeight = 17.sp)
        }
        Spacer(Modifier.height(12.dp))
        // A null Repo.xtLive means no live TV, and this check wins over the loading and search
        // states.
        if (Repo.xtLive == null) {
            Txt("Live TV isn't part of your plan.", fontSize = 14.sp, color = ThemeColors.warn)
        } else if (!ready.value || (busy.value && !all.value)) {
            // Channels are still loading, or the match for this event is
            // still running.
            Txt(if (!ready.value) "Loading channels…" else "Looking for this event…",
                fontSize = 13.sp, color = ThemeColors.muted)
        } else {
        // Search is shown once all channels are searched, or when no
        // channel in the playlist matches the event.
        if (all.value || (list.isEmpty() && !busy.value))
            SearchBtn(query = query.value,
                onQueryChange = ChannelQueryChange(query, all),
                hint = "Search channels")
        // Reaching this branch needs ready and not (busy and not all), so busy is always false
        // when all is false; an empty list here therefore means no channel matched.
        if (!all.value) {
            Txt(if (list.isEmpty() && !busy.value)
                    "No channel in your playlist carries this event yet — " +
                    "providers usually add event channels shortly before kick-off. " +
                    "Search all channels below: type a team, nickname or channel name."
                else "Channels in your playlist for this event",
                fontSize = 12.sp,
                color = if (list.isEmpty()) ThemeColors.warn else ThemeColors.accent,
                textAlign = TextAlign.Start, lineHeight = 17.sp)
            Spacer(Modifier.height(6.dp))
        }
        // A weight with fill = false lets the list take at most the remaining height without being
        // stretched to fill it, so the button row below stays on screen.
        LazyColumn(Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = ChannelList(list, firstFocus, close))
        if (loadError.value.isNotBlank())
            Txt(loadError.value, fontSize = 12.sp, color = ThemeColors.bad)
        }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Offered only once channels are loaded and live TV exists; clicking sets all, which
            // switches the body above to full search.
            if (!all.value && Repo.xtLive != null && ready.value)
                Btn("Search all channels", onClick = { all.value = true }, primary = false)
            // Close takes firstFocus only while the list is empty or busy; otherwise firstFocus is
            // passed only to ChannelList.
            Btn("Close", onClick = close,
                modifier = if (list.isEmpty() || busy.value) Modifier.focusRequester(firstFocus) else Modifier,
                primary = false)
        }
    }
}
