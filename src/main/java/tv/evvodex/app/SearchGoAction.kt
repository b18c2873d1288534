/*
 * Wraps go as a no-argument action: it captures onQ, onClose, the keyboard controller, view, focus
 * manager, dialog view holder and text holder, and passes them all on at each call.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchGoAction(
    private val onQ: (String) -> Unit,
    private val onClose: () -> Unit,
    private val kb: SoftwareKeyboardController?,
    private val view: android.view.View,
    private val fm: FocusManager,
    private val dlgView: MutableState<android.view.View?>,
    private val t: MutableState<String>,
) : () -> Unit {
    override fun invoke() { go(onQ, onClose, kb, view, fm, dlgView, t) }
}
