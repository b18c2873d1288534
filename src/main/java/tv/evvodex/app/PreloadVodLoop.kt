/*
 * Waits up to about 20 seconds for playback to start, then loads each saved, not-yet-ready movie
 * or series list in turn, giving up once the heap is over 60% full.
 */
package tv.evvodex.app

import kotlinx.coroutines.delay

/** Waits for playback to settle, then warms the movie and series lists from their saved copies. */
internal suspend fun preloadVodLoop() {
    var tries = 0
    while (tries < 40) {
        // Ends the wait once playback runs without error, or after 16 tries (8 seconds) when there
        // is no current item.
        if (Player.playing && Player.error.isEmpty() || Player.current == null && tries >= 16) break
        delay(500L)
        tries++
    }
    delay(3000L)
    for ((x, kind) in listOf(Pair(Repo.xtVod, "vod"), Pair(Repo.xtSeries, "series"))) {
        if (x == null) continue
        if (kind == "vod" && Repo.vodReady(true)) continue
        if (kind == "series" && Repo.vodReady(false)) continue
        if (Disk.cached(x.key + "_" + kind + "_items") == null) continue
        val runtime = Runtime.getRuntime()
        if ((runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.maxMemory() > 0.6) {
            Diag.add("preload skipped: memory " + Diag.heap())
            return
        }
        runCatching {
            if (kind == "vod") Repo.loadMovies() else Repo.loadShows()
        }
        delay(1500L)
    }
}
