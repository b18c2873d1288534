/*
 * Callback that puts the picked channel key into both the screen state and Store.channel.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class AboutPageChannelChange(private val chan: MutableState<String>) : (kotlin.String) -> kotlin.Unit {
  override fun invoke(v: kotlin.String) { chan.value = v; Store.channel = v }
}
