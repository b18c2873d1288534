package tv.evvodex.app

import R.a_2
import R.i_2
import R.l_2
import X.F_2
import X.q_2
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import android.content.Context
import android.view.ViewGroup
import b0.f_2
import J0.m_2
import Y3.s_2
import java.util.Locale
import u2.H_2
import y.e_2
import z0.y_2

// Top-level player functions: a tile, the video surface, plus helpers that summarise
// audio tracks, name a track and format a time.

@Composable
private fun SetTile(
    icon: f_2,
    title: String,
    sub: String,
    new: Boolean,
    modifier: l_2,
    onClick: () -> Unit,
) {
    val shape = e_2.b(12)
    FocusBox(
        modifier = modifier,
        shape = shape,
        onClick = onClick,
        bg = F_2.c(0xCC1B1B2E),
        scaleOnFocus = false,
    ) { focused ->
        Column(
            modifier = androidx.compose.foundation.layout.a_2.k(
                androidx.compose.foundation.layout.d_2.d(i_2.b, 1.0f),
                6.dp,
                9.dp,
            ),
            verticalArrangement = u.g_2.b,
            horizontalAlignment = a_2.G,
        ) {
            Icon2(
                icon = icon,
                tint = if (focused) F_2.c(0xFF111122) else q_2.c,
                size = 24.dp,
            )
            Spacer(i_2.b.height(4.dp))
            Txt(
                text = title,
                size = S3.a_2.y(12),
                color = if (focused) F_2.c(0xFF111122) else q_2.c,
                align = y_2.B,
                maxLines = 1,
                overflow = F0.i_2(3),
            )
            Txt(
                text = sub,
                size = S3.a_2.y(10),
                color = F_2.c(if (focused) 0xFF555566 else 0xFFB4B8D0),
                maxLines = 1,
                overflow = F0.i_2(3),
            )
        }
    }
}

@Composable
fun VideoSurface(
    modifier: l_2 = i_2.b,
    fit: Boolean = true,
    pic: Boolean = false,
) {
    m_2.b(
        remember(fit) {
            { context: Context ->
                H_2(context).apply {
                    this.setUseController(false)
                    setKeepContentOnPlayerReset(true)
                    layoutParams = ViewGroup.LayoutParams(-1, -1)
                    resizeMode = if (fit) 0 else 4
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    // The surface never takes focus, so focus stays on the composables around it.
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
            }
        },
        modifier,
        null,
        { view: H_2 -> view.setPlayer(null) },
        remember(pic) {
            { view: H_2 ->
                view.setPlayer(Player.get())
                // Only when pic is true does the picture setting replace the fit-based resize
                // mode. 1 maps to 4, 2 maps to 3, and anything else maps to 0.
                if (pic) {
                    view.setResizeMode(
                        when (Player.getPicture()) {
                            1 -> 4
                            2 -> 3
                            else -> 0
                        },
                    )
                }
            }
        },
    )
}

private fun audioSummary(): String {
    val t = Player.getTracks()
    if (t == null) return "Default"

    var audioLabel = "Default"
    val groups = t.a

    // The first selected audio group (track type 1) names the audio.
    val currentAudio = groups.firstOrNull { it.b.c == 1 && it.c() }
    currentAudio?.let { group ->
        val fmt = group.a(0)
        audioLabel = trackName(fmt, 0, "Audio") ?: audioLabel
    }

    // With no groups, currentAudio is null and the label is still "Default".
    if (groups.isEmpty()) return audioLabel

    // A selected text group (track type 3) means subtitles are on.
    val subtitleOn = groups.any { it.b.c == 3 && it.c() }
    // Without a selected subtitle group this returns the audio label alone, so the " · " separator
    // only appears when subtitles are on.
    val subtitleLabel = if (subtitleOn) "subs on" else return audioLabel

    return "$audioLabel \u00b7 $subtitleLabel"
}

private fun combinedClickableSimple(
    modifier: l_2,
    onClick: () -> Unit,
): l_2 = modifier.clickableNoRipple(onClick)

internal fun trackName(
    f: j1.p_2,
    index: Int,
    defaultPrefix: String,
): String {
    val lang = f.d
    val language = lang?.let {
        // A blank code or "und" counts as no language. A code whose English display name is blank
        // is shown as the raw code.
        if (s_2.i0(it) || it == "und") null else it
    }?.let { code ->
        Locale(code).getDisplayLanguage(Locale.ENGLISH)
            .takeIf { !s_2.i0(it) }
            ?: code
    }

    // The fallback order is display language, then f.b, then the prefix and a 1-based number, so
    // index 0 with "Audio" gives "Audio 1".
    val base = language ?: f.b ?: "$defaultPrefix ${index + 1}"

    val channels = f.B
    val channelLabel =
        if (channels > 2 && f.n != null && s_2.o0(f.n, "audio", false)) {
            // Six channels read as " 5.1" and any other count above two as " 8ch"-style. Stereo
            // and mono get no suffix.
            when (channels) {
                6 -> " 5.1"
                else -> " ${channels}ch"
            }
        } else {
            ""
        }

    return "$base$channelLabel"
}

private fun playerScreenTogglePause() {
    Shift.togglePause()
}

/**
 * Sub-second parts are dropped. 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
 */
private fun fmt(ms: Long): String {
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
