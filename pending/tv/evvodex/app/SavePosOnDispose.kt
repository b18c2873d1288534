/*
 * Effect result whose dispose only calls Player.savePos; it holds no state.
 */
package tv.evvodex.app

import runtime.DisposableEffectResult

class SavePosOnDispose : DisposableEffectResult { override fun dispose() = Player.savePos() }
