/*
 * Passes the native key code, a flag that is true only for key-up, and the repeat count to
 * Nav.swallowOk, and returns its answer as the consumed result.
 */
package tv.evvodex.app

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal object FocusBoxKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val up = e.type == KeyEventType.KeyUp
        return Nav.swallowOk(e.nativeKeyEvent.keyCode, up, e.nativeKeyEvent.repeatCount)
    }
}
