/*
 * Toggle that mirrors each change into both the passed state and Store.hideAll.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun PlaybackHideAllToggle(hideAll: MutableState<Boolean>) =
    Toggle(hideAll.value) { hideAll.value = it; Store.hideAll = it }
