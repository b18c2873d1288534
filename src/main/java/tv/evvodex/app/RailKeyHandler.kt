package tv.evvodex.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Key handler for the rail: on key-down of the handled key, focus the category column. */
internal object RailKeyHandler : Function1<KeyEvent, Boolean> {
    override fun invoke(e: KeyEvent): Boolean {
        // Returns false for events this handler does not take, so other handlers still receive
        // them.
        return if (e.type != KeyEventType.KeyDown) false else when {
            // The key is consumed only when Nav.focusCats is set, otherwise it passes through.
            e.key == Key.DirectionRight -> { val fc = Nav.focusCats ?: return false; fc(); true }
            else -> false
        }
    }
}
