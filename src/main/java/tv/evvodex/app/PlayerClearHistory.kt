/*
 * Clear-history click: bumps touch, calls clearHistory("live"), sets Nav.toast, then requests
 * focus on fr.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class PlayerClearHistory(
    private val itemScope: LazyItemScope,
    private val touch: MutableState<Int>,
    private val fr: FocusRequester,
) : Function0<Unit> {
    override fun invoke() {
      touch.value = touch.value + 1
      clearHistory("live")
      Nav.toast = "Watch history cleared"
      // runCatching swallows a failing focus request, so the click still finishes.
      runCatching { fr.requestFocus() }
    }
}
