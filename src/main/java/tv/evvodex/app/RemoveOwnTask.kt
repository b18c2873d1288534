package tv.evvodex.app

/** Reloads live channels (failures ignored), then the guide. */
internal suspend fun removeOwnTask() {
    runCatching { Repo.loadLive() }
    // Runs even when channel loading failed; guide errors reach the caller.
    Repo.loadEpg()
}
