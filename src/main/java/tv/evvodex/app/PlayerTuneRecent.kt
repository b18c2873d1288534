/*
 * Click handler for a recent channel: always bumps touch, then calls tune with c only when nothing
 * is current or c's id differs from cur's.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PlayerTuneRecent(
    private val c: Chan,
    private val cur: Chan?,
    private val touch: MutableState<Int>,
    private val r: MutableState<PlayReq>,
    private val chrome: MutableState<Boolean>,
    private val pinned: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
      touch.value = touch.value + 1
      // Only tune when a different channel was picked
      if (cur == null || c.id != cur.id) {
        tune(r, chrome, pinned, touch, c)
      }
    }
}
