/*
 * On dispose, this asks the InputMethodManager on the main thread to hide the soft keyboard for
 * the view's window.
 */
package tv.evvodex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SearchDialogDisposer(
    private val view: android.view.View,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        val imm = view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        val killer = object : java.lang.Runnable {
            // Exceptions thrown by the hide call are caught and dropped.
            override fun run() { runCatching { imm.hideSoftInputFromWindow(view.windowToken, 0) } }
        }
        // It runs now, again after 250 ms and again after 700 ms.
        main.post(killer); main.postDelayed(killer, 250); main.postDelayed(killer, 700)
    }
}
