/*
 * Compose pieces and helpers for the player screen, built around the shared Player object.
 * AudioDialog and audioSummary read Player.tracks, and audioSummary names the selected audio with
 * trackName. VideoSurface binds a media3 PlayerView to Player.get() and sizes it from
 * Player.picture. ChanLogo, CtlBtn and SetTile are focusable tiles. fmt and hhmm turn times into
 * short strings.
 */
package tv.evvodex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.C as MediaC
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.content.Context
import android.view.ViewGroup
import androidx.media3.common.Format
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.Locale

/** Audio and subtitle track selection dialog, on the shared player's tracks. */
@Composable
internal fun AudioDialog(onClose: () -> Unit) {
    // The requester is remembered so it survives recomposition, and the same instance goes to
    // AutoFocus and to the dialog content, which links the two.
    val focusFirst = remember { FocusRequester() }
    AutoFocus(focusFirst)
    // A null tracks object gives empty lists, so the dialog still opens and shows the empty-state
    // message.
    val tracksInfo = Player.tracks
    // Each list keeps whole groups, not single formats, so the content still sees each group's
    // selection state.
    val audioGroups = tracksInfo?.groups?.filter { it.mediaTrackGroup.type == MediaC.TRACK_TYPE_AUDIO } ?: emptyList()
    val textGroups = tracksInfo?.groups?.filter { it.mediaTrackGroup.type == MediaC.TRACK_TYPE_TEXT } ?: emptyList()

    Modal(onDismissRequest = onClose) {
        DlgCard(width = 520.dp) {
            AudioDialogContent(audioGroups, textGroups, onClose, focusFirst)
        }
    }
}

/** Channel logo: image if available, else initials box. */
@Composable
fun ChanLogo(c: Chan, size: Dp) {
    // An icon string that is empty or only whitespace falls through to the initials box.
    if (c.icon.isNotBlank()) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x22FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // The 3dp padding keeps the Fit-scaled image inside the 8dp rounded clip, over a faint
            // translucent white backing.
            AsyncImage(model = c.icon, contentDescription = null, modifier = Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
        }
    } else {
        Initials(name = c.name, size = size)
    }
}

/** A single transport control button drawn with FocusBox. */
@Composable
internal fun CtlBtn(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The 23dp radius is half the 46dp side. Focus swaps the icon tint from white to dark, and
    // scaling on focus is turned off.
    FocusBox(
        modifier = modifier.size(46.dp),
        shape = RoundedCornerShape(23.dp), // circle
        bg = Color(0x331B1B2E),
        onClick = onClick,
        scaleOnFocus = false,
    ) { focused ->
        // Icon centered inside the box
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon2(
                icon = icon,
                tint = if (focused) Color(0xFF111122) else Color.White,
                size = 24.dp,
            )
        }
    }
}

// Top-level player functions: a tile, the video surface, plus helpers that summarise
// audio tracks, name a track and format a time.

@Composable
internal fun SetTile(
    icon: ImageVector,
    title: String,
    sub: String,
    new: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    FocusBox(
        modifier = modifier,
        shape = shape,
        onClick = onClick,
        bg = Color(0xCC1B1B2E),
        scaleOnFocus = false,
    ) { focused ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(6.dp, 9.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon2(
                icon = icon,
                tint = if (focused) Color(0xFF111122) else Color.White,
                size = 24.dp,
            )
            Spacer(Modifier.height(4.dp))
            Txt(
                text = title,
                size = 12.sp,
                color = if (focused) Color(0xFF111122) else Color.White,
                align = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line keeps its own dimmer colours in both focus states, with no centre
            // alignment.
            Txt(
                text = sub,
                size = 10.sp,
                color = Color(if (focused) 0xFF555566 else 0xFFB4B8D0),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun VideoSurface(
    modifier: Modifier = Modifier,
    fit: Boolean = true,
    pic: Boolean = false,
) {
    // The arguments are positional: factory, modifier, no reset callback, ClearVideoPlayer on
    // release, and the update block. The factory lambda is rebuilt only when fit changes.
    AndroidView(
        remember(fit) {
            { context: Context ->
                PlayerView(context).apply {
                    // -1 is MATCH_PARENT. Keeping content on reset holds the last frame, and the
                    // view is made non-focusable so it does not take key focus.
                    this.setUseController(false)
                    setKeepContentOnPlayerReset(true)
                    layoutParams = ViewGroup.LayoutParams(-1, -1)
                    resizeMode = if (fit) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
            }
        },
        modifier,
        null,
        ClearVideoPlayer,
        remember(pic) {
            { view: PlayerView ->
                view.setPlayer(Player.get())
                // With pic set, Player.picture overrides the fit choice: 1 gives ZOOM, 2 gives
                // FILL, and any other value gives FIT.
                if (pic) {
                    view.setResizeMode(
                        when (Player.picture) {
                            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                        },
                    )
                }
            }
        },
    )
}

/**
 * The result is the audio name alone or with a subtitle suffix, for example "English 5.1 · subs
 * on". With no tracks object it is just "Default".
 */
internal fun audioSummary(): String {
    val t = Player.tracks
    if (t == null) return "Default"

    var audioLabel = "Default"
    val groups = t.groups

    // The first selected audio group (track type 1) names the audio.
    val currentAudio = groups.firstOrNull { it.mediaTrackGroup.type == MediaC.TRACK_TYPE_AUDIO && it.isSelected }
    currentAudio?.let { group ->
        val fmt = group.getTrackFormat(0)
        audioLabel = trackName(fmt, 0, "Audio") ?: audioLabel
    }

    // An empty group list returns before the subtitle check.
    if (groups.isEmpty()) return audioLabel

    // A selected text group (track type 3) means subtitles are on.
    val subtitleOn = groups.any { it.mediaTrackGroup.type == MediaC.TRACK_TYPE_TEXT && it.isSelected }
    // The else branch returns from the function, so the audio name comes back alone when no text
    // group is selected.
    val subtitleLabel = if (subtitleOn) "subs on" else return audioLabel

    return "$audioLabel \u00b7 $subtitleLabel"
}

private fun combinedClickableSimple(
    modifier: Modifier,
    onClick: () -> Unit,
): Modifier = modifier.clickableNoRipple(onClick)

internal fun trackName(
    f: Format,
    index: Int,
    defaultPrefix: String,
): String {
    // A null, blank or "und" tag counts as no language. Other tags get their English display name,
    // falling back to the raw code if that name is blank, so "de" gives "German".
    val lang = f.language
    val language = lang?.let {
        if (it.isBlank() || it == "und") null else it
    }?.let { code ->
        Locale(code).getDisplayLanguage(Locale.ENGLISH)
            .takeIf { !it.isBlank() }
            ?: code
    }

    // The fallback order is display language, then f.label, then the prefix and a 1-based number, so
    // index 0 with "Audio" gives "Audio 1".
    val base = language ?: f.label ?: "$defaultPrefix ${index + 1}"

    // The suffix appears only above two channels and when the MIME type starts with "audio"
    // (case-sensitive). Six channels give " 5.1", eight give " 8ch", and an unset count fails the
    // > 2 test.
    val channels = f.channelCount
    val channelLabel =
        if (channels > 2 && f.sampleMimeType != null && f.sampleMimeType!!.startsWith("audio", false)) {
            when (channels) {
                6 -> " 5.1"
                else -> " ${channels}ch"
            }
        } else {
            ""
        }

    return "$base$channelLabel"
}

internal fun playerScreenTogglePause() {
    // Pausing is delegated to Shift.togglePause.
    Shift.togglePause()
}

/**
 * Integer division drops leftover milliseconds. 65,000 ms gives "1:05" and 3,725,000 ms gives
 * "1:02:05". Hours appear only from 3600 seconds, and minutes are not zero-padded below an hour.
 */
internal fun fmt(ms: Long): String {
    val secs = ms / 1000
    return if (secs >= 3600) {
        val h = secs / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60
        String.format("%d:%02d:%02d", h, m, s)
    } else {
        val m = secs / 60
        val s = secs % 60
        String.format("%d:%02d", m, s)
    }
}

/** Local wall-clock time of [epochSec] as "21:05". */
internal fun hhmm(epochSec: Long): String =
    java.text.SimpleDateFormat("HH:mm", Locale.getDefault()).format(java.util.Date(epochSec * 1000))
