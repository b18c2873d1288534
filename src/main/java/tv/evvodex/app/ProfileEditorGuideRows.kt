/*
 * Edits the profile's gl with a three-option Seg and routes each change through lock("prefs").
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ProfileEditorGuideRows(
    profileState: MutableState<Profile>,
    lock: (String, () -> Unit) -> Unit,
) {
    // Option keys are gl as text, so picking "2" stores gl = 2.
    Seg(
        listOf("2" to "Compact", "0" to "Standard", "1" to "Large"),
        profileState.value.gl.toString(),
        { k -> lock("prefs") { profileState.value = profileState.value.copy(gl = k.toInt()) } },
    )
}
