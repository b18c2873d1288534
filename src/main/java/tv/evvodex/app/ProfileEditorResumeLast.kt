/*
 * Binds a Toggle to the profile's rl and writes each change straight to the state, with no lock
 * call.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun ProfileEditorResumeLast(profileState: MutableState<Profile>) {
    Toggle(profileState.value.rl, { profileState.value = profileState.value.copy(rl = it) })
}
