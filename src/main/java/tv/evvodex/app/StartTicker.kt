package tv.evvodex.app

// =============================================================================
//  BACKGROUND LOOP  -  every 10 min refresh stale tables and EPG
// =============================================================================

internal suspend fun startTicker() {
    while (true) {
        // The delay comes first, so the first refresh runs ten minutes after start, not at once.
        kotlinx.coroutines.delay(10 * 60_000L)
        // Read on every tick, so a changed refresh interval applies from the next pass.
        val ms = Store.refreshMs
        // Silently refresh whatever is stale; a failed load is ignored.
        if (Repo.liveAt > 0 && Repo.stale(Repo.liveAt, ms) && Repo.xtLive != null) Repo.runCatching { loadLive(bust = true) }
        // EPG reloads on every tick, whether stale or not.
        Repo.runCatching { loadEpg() }
        // Use current provider's cache key for movies/series staleness check.
        if (Repo.xtVod != null && Repo.movies.isNotEmpty() && Repo.vodKey.isNotBlank()) {
            // Staleness is judged by the cache file's modified time; with no file, nothing
            // reloads.
            Disk.file("${Repo.xtVod!!.key}_vod_items").let { if (it.exists()) if (Repo.stale(it.lastModified(), ms)) Repo.runCatching { loadMovies(bust = true) } }
        }
        if (Repo.xtSeries != null && Repo.shows.isNotEmpty() && Repo.seriesKey.isNotBlank()) {
            Disk.file("${Repo.xtSeries!!.key}_series_items").let { if (it.exists()) if (Repo.stale(it.lastModified(), ms)) Repo.runCatching { loadShows(bust = true) } }
        }
    }
}
