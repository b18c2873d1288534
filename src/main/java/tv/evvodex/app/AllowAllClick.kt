/*
 * Click handler that allows every category in the list for this profile in the selected section,
 * then bumps the shared tick counter.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class AllowAllClick(private val profile: Profile, private val all: List<Cat>, private val secState: MutableState<String>, private val tickState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        val s = all.map { it.id }.toSet()
        Profiles.setAllow(profile.id, getSec(secState), s)
        setTick(tickState, getTick(tickState) + 1)
    }
}
