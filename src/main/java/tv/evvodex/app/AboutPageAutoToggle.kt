/*
 * Shows a Toggle bound to the flag; remember keeps one change callback across recompositions
 * instead of building a new one each time.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable internal fun UpdateAutoCheckToggle(auto: MutableState<Boolean>) {
  Toggle(auto.value, remember { AboutPageAutoChange(auto) })
}
