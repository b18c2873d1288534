/*
 * Switch for the auto flag; a change reaches both the local state and Parental.auto only if
 * Parental.confirm runs its callback.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
fun AutoToggle(auto: MutableState<Boolean>) {
    var v by auto
    Toggle(v,
        onChange = { want ->
            Parental.confirm(run = { v = want; Parental.auto = want })
        })
}
