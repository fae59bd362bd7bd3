/*
 * Runs HealthSyncWorker's doWork directly through TestListenableWorkerBuilder. At 09:00, with
 * Health Connect and notification permissions and a steps record in place, one run syncs, posts
 * the steps, fetches the overview and posts today's morning summary. A second run whose upload
 * gets a 500 returns retry.
 */
package com.quamevia.bio.sync

import android.Manifest
import android.app.Application
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.quamevia.bio.Backend
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.health.grantHealthConnect
import com.quamevia.bio.health.insertRecords
import com.quamevia.bio.notify.postedTitles
import com.quamevia.bio.notify.setLocalTime
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HealthSyncWorkerTest {
    @get:Rule val backend = Backend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * doWork runs on the test thread; nothing is scheduled through WorkManager.
     */
    private fun work() = runBlocking { TestListenableWorkerBuilder<HealthSyncWorker>(app).build().doWork() }

    @Test
    fun workerSyncsAndPostsMorningSummaryThenRetriesAFailedSync() {
        // 09:00 is past the 07:30 gate for the morning summary.
        setLocalTime(LocalTime.of(9, 0))
        grantHealthConnect(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = Instant.now()
        // One record from 20 to 10 minutes ago, so it falls inside what the sync reads.
        insertRecords(app, StepsRecord(now.minusSeconds(1200), null, now.minusSeconds(600), null, 4321, Metadata.manualEntry()))
        // A field the app does not know must not break the overview.
        backend.overview = """{"ok":true,"apiVersion":3,"whoop":{"recovery":{"score":81}}}"""

        assertEquals(Result.success(), work())
        // The posted JSON must carry the record's 4321 steps as a number.
        assertTrue(backend.nextPost("/api/ingest/health-connect").contains("\"steps\":4321"))
        assertEquals(listOf("Сводка утра · Восстановление 81%"), postedTitles(app))
        // The stamp confirms the summary was counted for today.
        assertEquals(LocalDate.now().toString(), PrefsStore(app).lastMorningNotifDate)

        backend.postCode = 500
        // A failed upload gives retry, so WorkManager would run the work again later.
        assertEquals(Result.retry(), work())
    }
}
