/*
 * Binds a Toggle to the profile's ha, and each flip copies the profile with the new value inside
 * lock("prefs").
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ProfileEditorHideAll(
    profileState: MutableState<Profile>,
    lock: (String, () -> Unit) -> Unit,
) {
    Toggle(profileState.value.ha, { v -> lock("prefs") { profileState.value = profileState.value.copy(ha = v) } })
}
