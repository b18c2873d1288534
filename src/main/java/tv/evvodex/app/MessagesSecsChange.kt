package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class MessagesSecsChange(private val secs: MutableState<String>) : (kotlin.String) -> kotlin.Unit {
  /**
   * Values come from numeric Seg keys; a non-numeric string would throw here.
   */
  override fun invoke(it: kotlin.String) { secs.value = it; Store.bannerSecs = it.toInt() }
}
