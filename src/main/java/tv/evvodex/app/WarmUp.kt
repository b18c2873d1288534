/*
 * Loads live channels, ignoring failure, then the EPG, whose exceptions propagate.
 */
package tv.evvodex.app

internal suspend fun warmUp() {
    Repo.runCatching { loadLive() }
    Repo.loadEpg()
}
