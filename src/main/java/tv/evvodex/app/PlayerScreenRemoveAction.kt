/*
 * When armed, drops the channel from live history, closes the prompt and requests history refocus.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class PlayerScreenRemoveAction(
    private val arm: OkArm,
    private val c: Chan,
    private val rmIdx: MutableState<Int>,
    private val rmAsk: MutableState<Chan?>,
    private val histRefocus: MutableState<Int>,
) {
    operator fun invoke() {
        if (arm.armed) {
            // Restored afterwards so rmIdx keeps its prior value whatever removeHistory does.
            val keep: Int = rmIdx.value
            rmAsk.value = null
            removeHistory("live", c.id)
            rmIdx.value = keep
            histRefocus.value = histRefocus.value + 1
        }
    }
}
