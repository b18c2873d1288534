/*
 * Toggle that mirrors each change into both the passed resume state and Store.resumeLast.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal inline fun PlaybackResumeToggle(resume: MutableState<Boolean>) =
    Toggle(resume.value) { resume.value = it; Store.resumeLast = it }
