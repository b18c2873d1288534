/*
 * Disposable effect that registers a search hook reading and writing Nav.gq, and returns a
 * disposer that clears Quick.hook when the effect leaves.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object SearchEffect : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult { Quick.hook = SearchHook("Search TV, movies & shows", SearchTextProvider, SearchTextSetter); return QuickHookDisposer() }
}
