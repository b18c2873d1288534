/*
 * Builds a menu row showing the audio summary plus a note when captions are off; pressing it
 * dismisses the menu, then opens the audio dialog.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun PlayerMenuAudioRow(onDismiss: () -> Unit, onAudio: () -> Unit): @Composable (Modifier) -> Unit = { m ->
    DBtn("Audio & Subtitles", audioSummary() + (if (Store.ccOn) "" else " \u00b7 captions off"), Ic.cc, {
        onDismiss()
        onAudio()
    }, m)
}
