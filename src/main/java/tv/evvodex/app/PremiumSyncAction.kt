/*
 * Launches Sync.run(true) in the given scope and puts the String it returns into msg.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal inline fun PremiumSyncAction(scope: CoroutineScope, msg: MutableState<String>) {
    scope.launch { msg.value = Sync.run(true) }
 }
