/*
 * A no-argument action that runs hideKb, then sends an empty query through onQ, then calls
 * onClose.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchClearAction(
    private val onQ: (String) -> Unit,
    private val onClose: () -> Unit,
    private val kb: SoftwareKeyboardController?,
    private val view: android.view.View,
    private val fm: FocusManager,
    private val dlgView: MutableState<android.view.View?>,
) : () -> Unit {
    /**
     * onQ gets the empty string before onClose fires, and callers may rely on that order.
     */
    override fun invoke() { hideKb(kb, view, fm, dlgView); onQ(""); onClose() }
}
