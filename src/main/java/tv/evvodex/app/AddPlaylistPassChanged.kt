/*
 * stores each edited pass text in shared state, with no validation.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class AddPlaylistPassChanged(private val passDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    passDelegate.value = it
   }
}
