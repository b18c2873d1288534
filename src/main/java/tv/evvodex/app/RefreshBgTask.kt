package tv.evvodex.app

/** Refetches one section in the background and shows the new lists. */
internal suspend fun refreshBgTask(k: String, x: Xtream, sec: Repo.Sec<*>) {
    Repo.settle()
    Diag.add("refresh " + k + " (saved copy older than " + Store.refreshH + " h)")
    Repo.refreshing++
    try {
        val lists = Repo.fetch(x, sec, k)
        Repo.keep(k, sec.kind, lists)
        Repo.show(x, sec.kind, lists)
        // Guide reloads only for the active live source.
        if (sec.kind == "live" && x.key == Repo.xtLive?.key) {
            Repo.loadEpg()
        }
    } catch (e: Exception) {
        // ignored: the saved copy stays in use
    } finally {
        // Runs on every outcome, so the counter and key clear even when fetching fails.
        Repo.refreshing--
        Repo.refreshingKeys.remove(k)
    }
}
