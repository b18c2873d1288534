package tv.evvodex.app

import androidx.compose.runtime.MutableState

// The first press only arms the removal; the second removes the active playlist.
internal class PlaylistPickerRemove(
    private val close: () -> Unit,
    private val rm: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
                        if (!rm.value) { rm.value = true } else {
                            // With no active playlist, the id falls back to "".
                            val removed = Repo.sys?.id ?: ""
                            // Stop playback before the active playlist goes away.
                            Player.stop()
                            Nav.liveId = 0
                            // The name is read before removeOwn, which may change Repo.sys.
                            val removedName = Repo.sys?.name ?: ""
                            // The toast appears only when removeOwn reports success.
                            if (Repo.removeOwn(removed)) Nav.toast = "Removed $removedName"
                            close()
                        }
                    }
}
