/*
 * Sets the profile's colour to this palette index by replacing the profile with a copy.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class ColorClick(private val index: Int, private val profileState: MutableState<Profile>) : Function0<Unit> {
    override fun invoke() { setProfile(profileState, getProfile(profileState).copy(c = index)) }
}
