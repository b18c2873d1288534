package tv.evvodex.app

import androidx.compose.runtime.MutableState

/**
 * A dismiss while busy is dropped, not deferred; it must be triggered again later.
 */
class AddPlaylistDismiss(private val close: () -> kotlin.Unit, private val busyDelegate: MutableState<Boolean>) : () -> kotlin.Unit {
   override fun invoke() {
    // the dialog stays open while a request is running
    if (!busyDelegate.value) {
    close()
   }
   }
}
