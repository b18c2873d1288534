package tv.evvodex.app

/** Reloads channels and guide, reporting the outcome through [done]. */
internal suspend fun refreshLiveTask(done: (String) -> Unit) {
    Repo.refreshing++
    try {
        Repo.loadLive(true)
        Repo.loadEpg(true)
        done("Channels and guide updated")
    } catch (e: Exception) {
        // ApiErr text is shown as is; other failures get a generic message.
        done((e as? ApiErr)?.msg ?: "Couldn't refresh right now.")
    } finally {
        Repo.refreshing--
    }
}
