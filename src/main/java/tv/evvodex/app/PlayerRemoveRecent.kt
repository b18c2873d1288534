/*
 * Remove-request handler: bumps touch, then stores the row index in rmIdx and the channel in rmAsk
 * for the confirm step.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class PlayerRemoveRecent(
    private val index: Int,
    private val c: Chan,
    private val touch: MutableState<Int>,
    private val rmIdx: MutableState<Int>,
    private val rmAsk: MutableState<Chan?>,
) : Function0<Unit> {
    override fun invoke() {
      touch.value = touch.value + 1
      rmIdx.value = index
      rmAsk.value = c
    }
}
