/*
 * Each run of this background job calls HealthConnectSync.syncNow, then fetches the server
 * overview from the URL stored in PrefsStore and passes it to BioNotifier, which decides whether a
 * morning summary is due. schedulePeriodicSync registers the job once under a fixed unique name.
 */
package com.quamevia.bio.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.quamevia.bio.data.ApiClient
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.health.HealthConnectSync
import com.quamevia.bio.notify.BioNotifier
import java.util.concurrent.TimeUnit

/**
 * Периодическая WorkManager-синхронизация Health Connect
 * + утренняя сводка (уведомление) по обзору с сервера.
 */
class HealthSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val syncResult = HealthConnectSync.syncNow(applicationContext)
        val prefs = PrefsStore(applicationContext)
        // The overview fetch runs even when the sync failed. A failed fetch only skips the
        // notification.
        val overview = ApiClient.fetchOverview(prefs.serverUrl)
        if (overview.isSuccess) {
            BioNotifier.showMorningSummaryIfDue(applicationContext, overview.getOrThrow())
        }
        // Only the sync outcome decides between success and retry, so a failed overview still
        // counts as a successful run.
        return if (syncResult.isSuccess) Result.success() else Result.retry()
    }

    companion object {
        private const val WORK_NAME = "garo_bio_hc_periodic_sync"

        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // 15 minutes is WorkManager's minimum periodic interval. Runs also wait for a
            // connected network.
            val req = PeriodicWorkRequestBuilder<HealthSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // With KEEP, work already enqueued under this name stays untouched, so repeated calls
            // neither reset its timing nor apply a changed interval or changed constraints.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}
