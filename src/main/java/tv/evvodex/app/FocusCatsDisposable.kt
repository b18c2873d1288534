/*
 * On dispose, clears Nav.focusCats and sets Nav.section back to 0.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult

class FocusCatsDisposable : DisposableEffectResult {
    override fun dispose() {
        Nav.focusCats = null; Nav.section = 0
    }
}
