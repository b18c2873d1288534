/*
 * Each call stores the captured view dv into dlgView.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class SearchShowView(
    private val dv: android.view.View,
    private val dlgView: MutableState<android.view.View?>,
) : () -> Unit {
    override fun invoke() { dlgView.value = dv }
}
