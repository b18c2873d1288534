/*
 * stores each edited server text in shared state, with no validation.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class AddPlaylistServerChanged(private val srvDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    srvDelegate.value = it
   }
}
