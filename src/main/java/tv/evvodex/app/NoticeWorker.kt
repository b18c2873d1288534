package tv.evvodex.app

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

/**
 * Background notice poll + notifier: fetches the notices feed and posts a
 * notification for each entry while the notices UI is not visible.
 */
class NoticeWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // Without a token there is nothing to poll, so finish as success.
        if (Store.token.isBlank()) return Result.success()
        try {
            val feed = Notices.fetch()
            // Don't re-notify what the user can already see.
            if (!Notices.visible) {
                val seen = Store.set("n_shown").toMutableSet()
                feed.filter { it.id.toString() !in seen }.forEach { n ->
                    Notices.notify(applicationContext, n)
                    // 'inbox' entries are never marked as shown.
                    if (n.display != "inbox") seen.add(n.id.toString())
                }
                // Ids are kept as strings and the whole set is written back once, after the loop.
                Store.putSet("n_shown", seen)
            }
        } catch (_: Exception) { /* ignore fetch / notify failures */ }
        // Always success, even after a caught failure, so WorkManager does not retry this run.
        return Result.success()
    }
}
