package tv.evvodex.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Only onTap is supplied, so presses, long presses and double taps do nothing.
 */
private suspend fun PointerInputScope.tapOnlyLoop(cbDelegate: State<() -> Unit>) =
    detectTapGestures(onTap = TapOnlyCallback(cbDelegate))
