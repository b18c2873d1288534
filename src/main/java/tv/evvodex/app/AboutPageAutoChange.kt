/*
 * Callback for a Boolean choice that writes the new flag to both the screen state and
 * Store.autoCheck.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class AboutPageAutoChange(private val auto: MutableState<Boolean>) : (kotlin.Boolean) -> kotlin.Unit {
  override fun invoke(v: kotlin.Boolean) { auto.value = v; Store.autoCheck = v }
}
