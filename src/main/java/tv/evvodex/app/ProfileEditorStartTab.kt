/*
 * Edits the profile's st with a three-option Seg and writes straight to the state with no lock
 * call, so picking "2" stores st = 2.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ProfileEditorStartTab(profileState: MutableState<Profile>) {
    Seg(
        listOf("0" to "Live TV", "1" to "Movies", "2" to "Shows"),
        profileState.value.st.toString(),
        { profileState.value = profileState.value.copy(st = it.toInt()) },
    )
}
