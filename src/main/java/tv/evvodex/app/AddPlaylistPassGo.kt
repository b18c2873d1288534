/*
 * Packs the same scope, state holders and close callback as AddPlaylistLinkGo into a no-argument
 * callable whose invoke makes the identical addPlaylistGo call.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AddPlaylistPassGo(private val scope: CoroutineScope, private val busyDelegate: MutableState<Boolean>, private val srvDelegate: MutableState<String>, private val userDelegate: MutableState<String>, private val passDelegate: MutableState<String>, private val kindDelegate: MutableState<String>, private val linkDelegate: MutableState<String>, private val errDelegate: MutableState<String>, private val close: () -> kotlin.Unit, private val nameDelegate: MutableState<String>) : () -> kotlin.Unit {
   override fun invoke() {
    // Arguments are passed in constructor order, with close before nameDelegate; keep the two
    // orders matched if addPlaylistGo changes.
    addPlaylistGo(scope, busyDelegate, srvDelegate, userDelegate, passDelegate, kindDelegate, linkDelegate, errDelegate, close, nameDelegate)
   }
}
