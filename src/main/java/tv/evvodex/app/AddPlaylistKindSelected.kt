/*
 * records a newly picked kind in shared compose state and clears the error text.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState

class AddPlaylistKindSelected(private val kindDelegate: MutableState<String>, private val errDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    kindDelegate.value = it
    errDelegate.value = ""
   }
}
