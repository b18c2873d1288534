/*
 * Builds the body of the audio and subtitle picker from the given audio and text track groups.
 * Each chip rebuilds the player's track selection parameters, and subtitle choices also update the
 * stored caption state. Every chip then calls onClose. The `first` focus requester goes on exactly
 * one element: the first audio chip when there are two or more audio groups, otherwise the Off
 * chip when text groups exist, otherwise the OK button.
 */
package tv.evvodex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C as MediaC
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi

@OptIn(UnstableApi::class)
@Composable
internal fun ColumnScope.AudioDialogContent(
    aud: List<Tracks.Group>,
    txt: List<Tracks.Group>,
    onClose: () -> Unit,
    first: FocusRequester,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(Ic.cc, C.cyan, C.cyan.copy(alpha = 0.15f), size = 40, radius = 12.dp, C.cyan.copy(alpha = 0.35f))
        Spacer(Modifier.width(12.dp))
        Txt("Audio & Subtitles", 19.sp, C.text, FontWeight.Bold)
    }

    Spacer(Modifier.height(12.dp))
    Txt("AUDIO", 11.sp, C.muted, FontWeight.Bold)
    // With zero or one audio group there is nothing to switch between, so a message replaces the
    // chips. With one group, the message names it from its first track's format.
    if (aud.size < 2) {
        val msg = if (aud.isEmpty()) "This stream has no choice of audio."
        else "Only one audio track: " + trackName(aud[0].getTrackFormat(0), 0, "Audio")
        Txt(msg, 12.sp, C.muted, modifier = Modifier.padding(vertical = 6.dp))
    } else {
        // Each chip is labelled from track 0 of its group and is highlighted while that group is
        // selected.
        aud.forEachIndexed { i, g ->
            val f = g.getTrackFormat(0)
            // Overrides the player to play track 0 of this group, then closes the dialog.
            Chip(trackName(f, i, "Audio"), on = g.isSelected, onClick = {
                Player.get().apply { trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .addOverride(TrackSelectionOverride(g.mediaTrackGroup, 0)).build() }
                onClose()
            }, modifier = Modifier.padding(vertical = 2.dp).then(if (i == 0) Modifier.focusRequester(first) else Modifier))
        }
    }

    Spacer(Modifier.height(10.dp))
    Txt("SUBTITLES / CLOSED CAPTIONS", 11.sp, C.muted, FontWeight.Bold)
    if (txt.isEmpty()) {
        Txt("This one has no subtitles or captions. They stay off.", 12.sp, C.muted, modifier = Modifier.padding(vertical = 6.dp))
    } else {
        // Shown as selected when no text group is selected. Turns off the whole text track type
        // and records captions as off. Without audio chips it takes the `first` focus requester.
        Chip("Off", on = txt.none { it.isSelected }, onClick = {
            Player.get().apply { trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(MediaC.TRACK_TYPE_TEXT, true).build() }
            Store.ccOn = false
            onClose()
        }, modifier = Modifier.padding(vertical = 2.dp).then(if (aud.size < 2) Modifier.focusRequester(first) else Modifier))
        txt.forEachIndexed { i, g ->
            val f = g.getTrackFormat(0)
            // Text is re-enabled before the override is added, because the Off chip disables the
            // whole text track type and an override alone does not select a disabled type.
            Chip(trackName(f, i, "Subtitles"), on = g.isSelected, onClick = {
                Player.get().apply { trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(MediaC.TRACK_TYPE_TEXT, false)
                    .addOverride(TrackSelectionOverride(g.mediaTrackGroup, 0)).build() }
                Store.ccOn = true
                // "und" (undetermined) is stored as no language
                Store.ccLang = g.getTrackFormat(0).language?.takeIf { it != "und" } ?: ""
                onClose()
            }, modifier = Modifier.padding(vertical = 2.dp))
        }
    }
    // When neither section offers a chip, for example one audio group and no text groups, the OK
    // button gives the dialog a focus target and a way to close.
    if (aud.size < 2 && txt.isEmpty()) { Spacer(Modifier.height(8.dp)); Btn("OK", onClose, Modifier.focusRequester(first)) }
}
