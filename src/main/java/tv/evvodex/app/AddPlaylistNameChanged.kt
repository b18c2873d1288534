/*
 * stores each edited name text in shared state, with no validation.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class AddPlaylistNameChanged(private val nameDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    nameDelegate.value = it
   }
}
