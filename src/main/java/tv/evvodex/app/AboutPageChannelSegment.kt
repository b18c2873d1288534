/*
 * Shows a two-option Seg for the update channel: each pair maps the key that is stored to its
 * label, and a pick flows through AboutPageChannelChange.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun ChannelSegment(chan: MutableState<String>) {
  Seg(
    listOf(
      "stable" to "Stable",
      "beta" to "Beta",
    ),
    chan.value,
    remember { AboutPageChannelChange(chan) },
  )
}
