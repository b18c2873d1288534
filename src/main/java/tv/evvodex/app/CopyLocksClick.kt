/*
 * Copies rules from locked groups for this profile, bumps the tick, and sets a toast that states
 * the outcome.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

internal class CopyLocksClick(private val profile: Profile, private val tickState: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        Profiles.copyFromLocks(profile.id)
        setTick(tickState, getTick(tickState) + 1)
        Nav.toast = "Everything except your locked groups is allowed"
    }
}
