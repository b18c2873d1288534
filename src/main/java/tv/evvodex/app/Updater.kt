package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App self-update. Only the state Welcome waits on stands here ("idle" while no update is on screen). */
object Updater {
    var phase by mutableStateOf("idle")
}
