/*
 * Edits the profile's pic with a three-option Seg and routes each change through lock("prefs").
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ProfileEditorPic(
    profileState: MutableState<Profile>,
    lock: (String, () -> Unit) -> Unit,
) {
    // Keys follow pic's values 0, 1 and 2, so selecting "Zoom" stores pic = 1.
    Seg(
        listOf("0" to "Fit", "1" to "Zoom", "2" to "Stretch"),
        profileState.value.pic.toString(),
        { k -> lock("prefs") { profileState.value = profileState.value.copy(pic = k.toInt()) } },
    )
}
