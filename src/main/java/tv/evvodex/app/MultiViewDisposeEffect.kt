/*
 * Supplies a disposable-effect body that does nothing on entry and calls Multi.releaseAll when the
 * effect leaves composition or is restarted.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object MultiViewDisposeEffect : Function1<DisposableEffectScope, DisposableEffectResult> { override fun invoke(p1: DisposableEffectScope): DisposableEffectResult = object : DisposableEffectResult { override fun dispose() { Multi.releaseAll() } } }
