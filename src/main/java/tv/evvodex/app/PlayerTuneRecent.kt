package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PlayerTuneRecent(
    private val c: Chan,
    private val cur: Chan?,
    private val touchDelegate: MutableState<Int>,
    private val rDelegate: MutableState<PlayReq>,
    private val chromeDelegate: MutableState<Boolean>,
    private val pinnedDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
      // The touch counts even when no tune follows.
      touchDelegate.value = touchDelegate.value + 1
      // Only tune when a different channel was picked
      if (cur == null || c.id != cur.id) {
        tune(rDelegate, chromeDelegate, pinnedDelegate, touchDelegate, c)
      }
    }
}
