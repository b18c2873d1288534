/*
 * If shell is true, launches Profiles.checkState on Profiles.scope without waiting for it.
 */
package tv.evvodex.app

import kotlinx.coroutines.launch

fun profilesCheckState(shell: Boolean) {
    if (!shell) return
    Profiles.scope.launch {
        Profiles.checkState()
    }
}
