/*
 * Effect body that ignores its scope and returns a fresh SavePosOnDispose, so disposal calls
 * Player.savePos.
 */
package tv.evvodex.app

import runtime.DisposableEffectResult
import runtime.DisposableEffectScope

private object SavePosEffect : Function1<DisposableEffectScope, DisposableEffectResult> { override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = SavePosOnDispose() }
