package tv.evvodex.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Only onTap is supplied, so presses, long presses and double taps do nothing.
 */
private suspend fun PointerInputScope.tapOnlyLoop(cbDelegate: State<() -> Unit>) =
    detectTapGestures(onTap = TapOnlyCallback(cbDelegate))

/** Calls [cb] on a plain tap; drags and presses pass on to the gesture handlers below. */
fun Modifier.tapOnly(cb: () -> Unit): Modifier = composed {
    val cbDelegate = rememberUpdatedState(cb)
    pointerInput(Unit) { tapOnlyLoop(cbDelegate) }
}
