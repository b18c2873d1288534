/*
 * Compose disposable-effect result that sets Nav.playBack to null on disposal.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult

class ClearPlayBackOnDispose : DisposableEffectResult { override fun dispose() { Nav.playBack = null } }
