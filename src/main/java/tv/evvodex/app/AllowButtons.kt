/*
 * Renders three buttons for a profile's allow rules: allow all, allow none, and copy from locked
 * groups. The first two act on the selected section, and all three bump the tick.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllowButtons(private val profile: Profile, private val all: List<Cat>, private val secState: MutableState<String>, private val tickState: MutableState<Int>) {
    @Composable
    operator fun invoke() {
        Btn("Allow all", onClick = AllowAllClick(profile, all, secState, tickState))
        Btn("Allow none", onClick = AllowNoneClick(profile, secState, tickState))
        Btn("Copy rules from my locked groups", icon = Ic.lock, onClick = CopyLocksClick(profile, tickState))
    }
}
