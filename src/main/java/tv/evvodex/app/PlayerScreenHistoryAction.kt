/*
 * Only while the OK arm is armed, clears the pending removal prompt and bumps the history refocus
 * counter.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class PlayerScreenHistoryAction(
    private val arm: OkArm,
    private val rmAsk: MutableState<Chan?>,
    private val histRefocus: MutableState<Int>,
) {
    operator fun invoke() {
        if (arm.armed) {
            rmAsk.value = null
            histRefocus.value = histRefocus.value + 1
        }
    }
}
