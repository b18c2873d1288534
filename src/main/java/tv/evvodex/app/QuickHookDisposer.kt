/*
 * Effect cleanup that unregisters the quick hook by setting Quick.hook to null.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult

internal class QuickHookDisposer : DisposableEffectResult { override fun dispose() { Quick.hook = null } }
