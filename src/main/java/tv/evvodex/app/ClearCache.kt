/*
 * Wipes the disk, image and in-memory caches on the IO dispatcher, then reloads the live channels
 * and the guide, and reports the result through done.
 */
package tv.evvodex.app

import coil.imageLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCache(done: (String) -> Unit) {
    // The counter is raised for the whole run and lowered in finally, even when an exception
    // escapes.
    Repo.refreshing++
    try {
        val ctx = AmpApp.ctx
        val coil = ctx.imageLoader
        val freed = withContext(Dispatchers.IO) {
            // Sizes are read before deletion so the freed amount can be reported, and a missing
            // Coil disk cache adds zero.
            var total = Disk.size() + (coil.diskCache?.size ?: 0L)
            Disk.clearAll()
            coil.diskCache?.clear()
            // Downloaded update files are removed only when no update path is stored.
            if (Store.updPath.isBlank()) {
                File(ctx.cacheDir, "updates").listFiles()?.forEach {
                    total += it.length()
                    it.delete()
                }
            }
            total
        }
        coil.memoryCache?.clear()
        Repo.mem.clear()
        Repo.loads.clear()
        Repo.prefetched.clear()
        Repo.refreshingKeys.clear()
        TrendCache.items.clear()
        Epg.reset()
        Repo.clear("live")
        Repo.clear("vod")
        Repo.clear("series")
        // The guide is pointed at the current live source's key before the reloads run.
        Epg.select(Repo.xtLive?.key.orEmpty())
        // A failed live reload is caught so the guide still reloads; the message tells of it.
        val live = runCatching { Repo.loadLive(bust = true) }
        Repo.loadEpg(exact = true)
        // Bytes are converted to megabytes, so 3145728 bytes prints as 3.0 MB.
        done("Cache cleared (%.1f MB). ".format(freed / 1048576.0) +
            if (live.isSuccess) "Channels and guide reloaded." else "Couldn't reload the channels.")
    } catch (_: Exception) {
        done("Couldn't clear the cache.")
    } finally {
        Repo.refreshing--
    }
}
