package tv.evvodex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Playlist switching and the overlays around it. `own` gates adding playlists.
 */
object Quick {
  var searchOpen by mutableStateOf(false)
  var plOpen by mutableStateOf(false)
  var addOpen by mutableStateOf(false)
  /** Whether the bar is open. */
  var barOpen by mutableStateOf(false)
  /** Active channel search hook. */
  var hook by mutableStateOf<SearchHook?>(null)

  /** Open the bar on the first three tabs when nothing is playing and no detail is shown,
   *  provided there is a search hook or a playlist list to show. */
  fun openBar() {
    if (Nav.play == null && Nav.detail == null && Nav.tab in 0..2 && (hook != null || plShown())) barOpen = true
  }
  /** Open the channel search if a search hook is set. */
  fun openSearch() { if (hook != null) searchOpen = true }

  /** The overlay is pointless unless you have >1 playlist or can add one. */
  fun multi() = (Repo.session?.systems?.size ?: 0) > 1
  /**
   * With a null session the playlist count is zero, so only canAdd can show the overlay.
   */
  fun plShown() = multi() || canAdd()

  fun canAdd(): Boolean = Store.own

  /** Swap the active playlist to [id]. No-op if already active. */
  fun switchTo(id: String) {
    // Returns before playback stops when the playlist is already active.
    if (id == Repo.sys?.id) return
    // Stops playback and resets the live id before the switch, so the old playlist's channel does
    // not keep playing.
    Player.stop(); Nav.liveId = 0
    Repo.switchSystem(id)
    // The name is read after the switch, so the toast names the new playlist, or is empty if none.
    Nav.toast = "Playlist: ${Repo.sys?.name ?: ""}"
  }

}
