/*
 * Saves the picked key as text in screen state and as an Int in Store.bannerSecs; keys must be
 * digits, or toInt throws.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class MessagesSecsChange(private val secs: MutableState<String>) : (String) -> Unit {
  override fun invoke(key: String) { secs.value = key; Store.bannerSecs = key.toInt() }
}
