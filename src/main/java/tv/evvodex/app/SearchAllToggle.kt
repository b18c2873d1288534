/*
 * Binds a toggle to the profile's q flag, writing it directly without lock.
 */
package tv.evvodex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SearchAllToggle(p: MutableState<Profile>) {
    Toggle(p.value.q, { p.value = p.value.copy(q = it) })
}
