/*
 * Requests focus on firstFr when invoked and ignores any Throwable the request throws, so a failed
 * focus request does not propagate.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

internal class CleanupFirstFocus(private val scope: DisposableEffectScope, private val firstFr: FocusRequester) : () -> Unit {
    override fun invoke() { try { firstFr.requestFocus() } catch (e: Throwable) {} }
}
