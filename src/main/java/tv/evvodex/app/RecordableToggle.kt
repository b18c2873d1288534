/*
 * Binds a toggle to the profile's r flag, writing the copy only inside lock("kids").
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RecordableToggle(p: MutableState<Profile>) {
    Toggle(p.value.r, { v -> lock("kids") { p.value = p.value.copy(r = v) } })
}
