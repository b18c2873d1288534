/*
 * Handles taps on grid tile i. A long press always opens that tile's menu. A tap on an unselected
 * tile selects it and moves audio to it. A tap on the already selected tile opens its menu
 * instead.
 */
package tv.evvodex.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.multiViewTapGestures(
    i: Int,
    kick: MutableState<Int>,
    menuFor: MutableState<Int?>
) {
    detectTapGestures(
        onLongPress = {
            kick.value++; menuFor.value = i
        },
        onTap = {
            kick.value++
            if (Multi.sel == i) menuFor.value = i
            else {
                // applyAudio runs after sel changes so sound follows the newly selected tile.
                Multi.sel = i; Multi.applyAudio()
            }
        }
    )
}
