/*
 * Shows one Chip per Profiles.LANGS entry and marks the one whose key equals the profile's au.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ProfileEditorAudioChips(
    profileState: MutableState<Profile>,
    lock: (String, () -> Unit) -> Unit,
) {
    // A click copies the profile with au set to that key, inside lock("prefs").
    Profiles.LANGS.forEach { (k, v) ->
        Chip(v, profileState.value.au == k, { lock("prefs") { profileState.value = profileState.value.copy(au = k) } })
    }
}
