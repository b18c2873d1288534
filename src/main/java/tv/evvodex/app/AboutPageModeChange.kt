/*
 * Callback that puts the picked update-mode key into both the screen state and Store.updMode.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class AboutPageModeChange(private val mode: MutableState<String>) : (kotlin.String) -> kotlin.Unit {
  override fun invoke(v: kotlin.String) { mode.value = v; Store.updMode = v }
}
