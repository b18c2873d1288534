package tv.evvodex.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object QuickKeyHandler : Function1<KeyEvent, Boolean> {
    override fun invoke(e: KeyEvent): Boolean {
        // Outside TV mode nothing is consumed, so menu keys pass through.
        if (!Env.tv) return false
        val isMenu =
            e.key == Key.Menu ||
                e.key == Key.Settings
        // the menu keys are consumed on both edges; the bar opens on release
        if (isMenu) {
            if (e.type == KeyEventType.KeyUp) Quick.openBar()
            return true
        }
        // Other keys return false, leaving them for other handlers.
        return false
    }
}
