/*
 * Returns the lists for key k, built from the saved files unless force is set or building them
 * throws, and fetched otherwise. A failed fetch falls back to the saved files when they exist.
 * Stale cached lists are returned at once while a background refresh starts.
 */
package tv.evvodex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> obtainCoroutine(k: String, force: Boolean, x: Xtream, sec: Repo.Sec<T>): Lists<T> {
    var l: Lists<T>? = null

    val catsFile = Disk.file(k + "_cats")
    val itemsFile = Disk.file(k + "_items")
    // A zero-length items file counts as no cache.
    val cached = catsFile.exists() && itemsFile.exists() && itemsFile.length() > 0

    if (cached && !force) {
        l = runCatching {
            withContext(Dispatchers.IO) {
                Repo.build(sec, catsFile, itemsFile)
            }
        }.getOrNull()
    }

    if (l == null) {
        try {
            l = Repo.fetch(x, sec, k)
        } catch (e: Exception) {
            if (!cached) throw Repo.friendly(e)
            l = runCatching {
                withContext(Dispatchers.IO) {
                    Repo.build(sec, catsFile, itemsFile)
                }
            }.getOrNull() ?: throw Repo.friendly(e)
        }
    } else if (Repo.stale(l!!.at, sec.ttl)) {
        Repo.refreshBg(x, sec, k)
    }

    val result = l!!
    // Every returned result is handed to Repo.keep first.
    Repo.keep(k, sec.kind, result)
    return result
}
