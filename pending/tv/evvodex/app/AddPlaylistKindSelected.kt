package tv.evvodex.app

import F.MutableState

/**
 * Selecting a kind also resets the error text to empty.
 */
class AddPlaylistKindSelected(private val kindDelegate: MutableState<String>, private val errDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    setAddPlaylistKind(kindDelegate, it)
    setAddPlaylistErr(errDelegate, "")
   }
}
