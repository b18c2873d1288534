/*
 * Stores the typed name in the profile, keeping only its first 20 characters.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class NameChanged(private val profileState: MutableState<Profile>) : Function1<String, Unit> {
    override fun invoke(it: String) { setProfile(profileState, getProfile(profileState).copy(name = it.take(20))) }
}
