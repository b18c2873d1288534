package tv.evvodex.app

/**
 * Reloads the live channels (a failure is ignored), then the EPG. */
internal suspend fun switchSystem() {
    Repo.runCatching { loadLive() }
    // Unlike loadLive, a failure here reaches the caller.
    Repo.loadEpg()
}
