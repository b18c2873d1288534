/*
 * When disposed, clears Nav.focusCats and resets Nav.section to 0.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult

internal class VodScreenDispose : DisposableEffectResult {
  override fun dispose() {
    Nav.focusCats = null
    Nav.section = 0
  }
}
