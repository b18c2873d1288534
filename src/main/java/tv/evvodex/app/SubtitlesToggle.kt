/*
 * Toggles the profile's s flag, writing the updated copy only inside lock("kids").
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SubtitlesToggle(p: MutableState<Profile>) {
    Toggle(p.value.s, { v -> lock("kids") { p.value = p.value.copy(s = v) } })
}
