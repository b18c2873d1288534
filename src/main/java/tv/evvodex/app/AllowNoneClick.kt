/*
 * Click handler that passes an empty set for this profile in the selected section, then increments
 * the tick counter.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class AllowNoneClick(private val profile: Profile, private val secState: MutableState<String>, private val tickState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        Profiles.setAllow(profile.id, getSec(secState), emptySet())
        setTick(tickState, getTick(tickState) + 1)
    }
}
