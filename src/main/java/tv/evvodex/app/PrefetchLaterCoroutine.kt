/*
 * After Repo.settle, and only on an unmetered connection, downloads lists ahead of use. These are
 * the live lists of each system except the current one, plus VOD and series when those clients
 * exist. A key is skipped when it is already in Repo.prefetched, held in Repo.mem, or has a saved
 * items file that is still fresh. Download failures are ignored.
 */
package tv.evvodex.app

import android.content.Context
import android.net.ConnectivityManager

suspend fun prefetchLaterCoroutine(session: Session) {
    Repo.settle()

    // An unknown connection state counts as metered.
    var metered = true
    try {
        val cm = AmpApp.ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        metered = cm.isActiveNetworkMetered
    } catch (_: Throwable) {
    }

    if (metered) return

    val targets = mutableListOf<Pair<Xtream, Repo.Sec<*>>>()
    session.systems.forEach { s ->
        if (s.id == Repo.sys?.id) return@forEach
        session.svc(s.live)?.let { targets.add(Pair(Xtream(it), Repo.LIVE)) }
    }
    Repo.xtVod?.let { targets.add(Pair(it, Repo.VOD)) }
    Repo.xtSeries?.let { targets.add(Pair(it, Repo.SER)) }

    for ((x, sec) in targets) {
        val k = "${x.key}_${sec.kind}"
        if (!Repo.prefetched.add(k) || Repo.mem.containsKey(k)) continue
        val items = Disk.file(k + "_items")
        if (items.exists() && !Repo.stale(items.lastModified(), sec.ttl)) continue
        runCatching { fetchFilesCoroutine(k, x, sec) }
    }
}
