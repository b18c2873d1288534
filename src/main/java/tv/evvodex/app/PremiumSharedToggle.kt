/*
 * Sets the state and Sync.shared first, then launches Sync.run in the scope, so that run sees the
 * new value.
 */
package tv.evvodex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PremiumSharedToggle(shared: MutableState<Boolean>, scope: CoroutineScope) {
    Toggle(shared.value) { shared.value = it; Sync.shared = it; scope.launch { Sync.run() } }
 }
