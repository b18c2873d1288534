/*
 * On dispose, clears Nav.focusCats and resets Nav.section to 0.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult

class NavCleanup : DisposableEffectResult {
    override fun dispose() { Nav.focusCats = null; Nav.section = 0 }
}
