/*
 * Forwards to go just as the go action does, but does nothing if lastJump was set within the last
 * 3000 ms.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchJumpGuard(
    private val lastJump: MutableState<Long>,
    private val onQ: (String) -> Unit,
    private val onClose: () -> Unit,
    private val kb: SoftwareKeyboardController?,
    private val view: android.view.View,
    private val fm: FocusManager,
    private val dlgView: MutableState<android.view.View?>,
    private val t: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // With lastJump at 10000 and now at 12500, the gap is 2500, which is at most 3000, so the
        // call is dropped; at 13001 it goes through.
        val jumpRecent = System.currentTimeMillis() - lastJump.value <= 3000L
        if (jumpRecent) return
        go(onQ, onClose, kb, view, fm, dlgView, t)
    }
}
