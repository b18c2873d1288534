/*
 * Chip click handler: bumps touch, then calls leave with menu, r and 0.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PlayerHistChipLeave(
    private val touch: MutableState<Int>,
    private val menu: MutableState<Boolean>,
    private val r: MutableState<PlayReq>,
) : Function0<Unit> {
    override fun invoke() {
      touch.value = touch.value + 1
      leave(menu, r, 0)
    }
}
