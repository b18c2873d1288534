/*
 * stores each edited user text in shared state, with no validation.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class AddPlaylistUserChanged(private val userDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    userDelegate.value = it
   }
}
