/*
 * Closes the search without sending any query: it runs hideKb with the same four arguments as the
 * clear action, then calls onClose.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchCloseAction(
    private val onClose: () -> Unit,
    private val kb: SoftwareKeyboardController?,
    private val view: android.view.View,
    private val fm: FocusManager,
    private val dlgView: MutableState<android.view.View?>,
) : () -> Unit {
    override fun invoke() { hideKb(kb, view, fm, dlgView); onClose() }
}
