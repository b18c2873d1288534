/*
 * Shows a three-option Seg for the update mode; the keys ask, restart and later are the values
 * that AboutPageModeChange writes into Store.updMode.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun UpdateModeSegment(mode: MutableState<String>) {
  Seg(
    listOf(
      "ask" to "Ask me",
      "restart" to "On restart",
      "later" to "Later",
    ),
    mode.value,
    remember { AboutPageModeChange(mode) },
  )
}
