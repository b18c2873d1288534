/*
 * Shows a Seg of banner durations whose keys are seconds written as strings, for example "300"
 * shown as 5 min, which MessagesSecsChange parses into Store.bannerSecs.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun BannerSecsSeg(secs: MutableState<String>) {
  Seg(
    listOf(
      "10" to "10 s",
      "30" to "30 s",
      "60" to "1 min",
      "300" to "5 min",
      "3600" to "Until closed",
    ),
    secs.value,
    remember { MessagesSecsChange(secs) },
  )
}
