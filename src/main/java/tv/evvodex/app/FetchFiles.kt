/*
 * Downloads a section's category file and item file at the same time; coroutineScope waits for
 * both and fails if either download fails.
 */
package tv.evvodex.app

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchFiles(x: Xtream, sec: Repo.Sec<*>, nc: File, ni: File) = coroutineScope {
    val c = async { x.download(sec.catAction, nc) }
    val i = async { x.download(sec.itemAction, ni) }
    c.await()
    i.await()
}
