/*
 * stores each edited link text in shared state, unchanged and unchecked.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class AddPlaylistLinkChanged(private val linkDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    linkDelegate.value = it
   }
}
