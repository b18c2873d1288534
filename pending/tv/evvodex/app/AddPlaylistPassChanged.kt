package tv.evvodex.app

import F.MutableState

/**
 * Stores each password edit; unlike kind selection, the error text is kept.
 */
class AddPlaylistPassChanged(private val passDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    setAddPlaylistPass(passDelegate, it)
   }
}
