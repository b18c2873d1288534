/*
 * Toggles one category by passing its id with the negation of its current state, so on becomes off
 * and off becomes on, then bumps the tick.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class CatToggleClick(private val profile: Profile, private val on: Boolean, private val cat: Cat, private val secState: MutableState<String>, private val tickState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        Profiles.setAllow(profile.id, getSec(secState), listOf(cat.id), !on)
        setTick(tickState, getTick(tickState) + 1)
    }
}
