package tv.evvodex.app

import F.MutableState

/**
 * Stores each user edit; unlike kind selection, the error text is kept.
 */
class AddPlaylistUserChanged(private val userDelegate: MutableState<String>) : (String) -> kotlin.Unit {
   override fun invoke(it: String) {
    setAddPlaylistUser(userDelegate, it)
   }
}
