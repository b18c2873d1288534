/*
 * Builds the player menu as a callable composable: a bold title from the play request, the current
 * guide programme when known, then a grid of action buttons. Buttons are collected as
 * Modifier-taking lambdas, each included or left out by live mode, time shift, the current and
 * last channel, and recording or reporting availability. They are laid out two per row. Every
 * action goes through the constructor callbacks, so the caller owns leaving, tuning and dismissal.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the player menu dialog: title, current programme and the
// action buttons (Leave / Audio / Favourite / Record / Last channel /
// Settings / Report).
class PlayerMenuDialogContent(
    private val r: PlayReq,
    private val cur: Chan?,
    private val last: Chan?,
    private val onLeave: (Int?) -> Unit,
    private val onDismiss: () -> Unit,
    private val onAudio: () -> Unit,
    private val onFav: () -> Unit,
    private val onTune: (Chan) -> Unit,
    private val first: FocusRequester,
) {
    /**
     * Called inside the dialog's column, it emits its children in order: title, optional programme
     * line, spacer, then the button rows.
     */
    @Composable
    operator fun invoke(dlgCard: ColumnScope) {
        val title = r.title
        Txt(title, 19.sp, ThemeColors.text, FontWeight.Bold, maxLines = 1)
        if (cur != null) {
            // The programme line appears only when there is a current channel and the guide has an
            // entry for its key.
            val prog = Epg.current(cur.ek)
            if (prog != null) {
                Txt(prog.title, 12.sp, ThemeColors.muted, maxLines = 1)
            }
        }
        Spacer(Modifier.height(14.dp))
        // Live playback returns to the guide, while anything else closes the player; the back row
        // gets this label.
        val s = if (r.live) "Back to Guide" else "Close player"
        // Each entry takes a Modifier, so the grid below can give every button its weight and the
        // first one the focus requester.
        val rows = buildList<@Composable (Modifier) -> Unit> {
            // Leave the player
            add(PlayerMenuBackRow(s, r, onLeave))
            // Audio
            add(PlayerMenuAudioRow(onDismiss, onAudio))
            // Favourite
            if (cur != null) add(PlayerMenuFavRow(cur, onFav))
            // Record (live, not time-shifted)
            if (r.live && cur != null && r.shift == 0L && Dvr.visible()) add { m ->
                val dvr = Dvr
                // An active recording turns this slot into a stop button showing elapsed time and
                // size; otherwise it offers to start one.
                if (dvr.rec != null) DBtn(
                    "Stop recording",
                    "${dvr.clock()} · ${dvr.gb(dvr.size)}",
                    Ic.close,
                    PlayerMenuStopAction(onDismiss),
                    m,
                ) else DBtn(
                    "Record",
                    if (dvr.unlocked()) "Save this channel (Premium)" else "Premium feature",
                    Ic.download,
                    PlayerMenuRequestAction(onDismiss, r, cur),
                    m,
                )
            }
            // Last channel (quick-jump back to where you came from)
            if (last != null) add { m ->
                DBtn(
                    "Last channel",
                    last.name,
                    Ic.back,
                    { onTune(last) },
                    m,
                )
            }
            // Settings
            add { m ->
                DBtn(
                    "Settings",
                    "Playback, account, playlists",
                    Ic.gear,
                    { onLeave(4) },
                    m,
                )
            }
            // Report — live = channel report; else a general problem report.
            if (r.live && ChannelReport.available()) {
                add { m ->
                    DBtn(
                        "Report channel issue",
                        "Audio, picture, offline…",
                        Ic.bug,
                        { onDismiss(); ChannelReport.show(r, cur) },
                        m,
                    )
                }
            }
            else if (BugReport.available()) {
                // Also reached during live playback when channel reports are unavailable; a live
                // title such as News yields the note "from player: News (live)".
                add { m ->
                    DBtn(
                        "Report a problem",
                        "Send it to support",
                        Ic.bug,
                        { onDismiss(); BugReport.show("from player: ${r.title}${if (r.live) " (live)" else ""}") },
                        m,
                    )
                }
            }
        }
        // Two buttons per row; the very first button takes the initial focus.
        rows.chunked(2).forEachIndexed { index, list ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The back row is always added first, so it is the button that receives the
                // initial focus.
                list.forEachIndexed { i, row ->
                    row(Modifier.weight(1f).then(if (index == 0 && i == 0) Modifier.focusRequester(first) else Modifier))
                }
                // An odd count leaves a lone last button, and the weighted spacer keeps it at half
                // width; seven buttons give rows of 2, 2, 2 and 1.
                if (list.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
