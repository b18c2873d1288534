/*
 * Wraps focusCats as a no-argument callback, holding the scope, category keys, list state and
 * selected-category state until it is invoked.
 */
package tv.evvodex.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FocusCatsAction(private val scope: CoroutineScope, private val catKeys: List<String>, private val catLs: LazyListState, private val cat: MutableState<String>) : () -> Unit {
    override fun invoke() { focusCats(scope, catKeys, catLs, cat) }
}
