package tv.evvodex.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Background {
    fun schedule(ctx: Context) {
        // 15 minutes is 900000 ms, exactly the minimum, so no clamping or warning happens.
        // Interval and flex are clamped to their minimums; flex never exceeds the interval.
        val request = PeriodicWorkRequestBuilder<NoticeWorker>(15L, TimeUnit.MINUTES)
            // Runs only while a network is connected.
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // The work is enqueued under the unique name "amp_notices", so scheduling again does not
        // add a second job.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("amp_notices", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
