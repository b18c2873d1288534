/*
 * Lists an "Off" Chip, then one per Profiles.LANGS entry, and saves the clicked key to su through
 * lock("prefs").
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Picking Off stores the empty key, and both that key and "off" highlight Off.
 */
@Composable internal fun ProfileEditorSubtitleChips(
    profileState: MutableState<Profile>,
    lock: (String, () -> Unit) -> Unit,
) {
    // A stored "off" selects the empty "Off" entry.
    (listOf("" to "Off") + Profiles.LANGS).forEach { (k, v) ->
        Chip(v, (if (profileState.value.su == "off") "" else profileState.value.su) == k, { lock("prefs") { profileState.value = profileState.value.copy(su = k) } })
    }
}
