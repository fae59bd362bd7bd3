package com.quamevia.bio.health

import android.app.Application
import android.content.Context
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.Backend
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.notify.setLocalTime
import java.time.Instant
import java.time.LocalTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** Grants every Health Connect permission the app asks for, as the user would in the system dialog. */
fun grantHealthConnect(app: Application) = HealthConnectSync.REQUIRED_PERMISSIONS.forEach {
    app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle())
}

fun insertRecords(ctx: Context, vararg records: Record) {
    runBlocking { HealthConnectClient.getOrCreate(ctx).insertRecords(records.toList()) }
}

@RunWith(AndroidJUnit4::class)
class HealthConnectSyncTest {
    @get:Rule val backend = Backend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        setLocalTime(LocalTime.NOON)
        grantHealthConnect(app)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun syncedPayload(): JsonObject {
        runBlocking { HealthConnectSync.syncNow(app) }.getOrThrow()
        return Json.parseToJsonElement(backend.nextPost("/api/ingest/health-connect")).jsonObject
    }

    @Test
    fun moreThan360HeartRateSamplesKeepEverySecondOne() {
        val t0 = Instant.now().minusSeconds(900)
        // bpm 60 at even positions, 61 at odd ones.
        fun hr(from: Int, n: Int) = HeartRateRecord(
            t0.plusSeconds(from.toLong()), null, t0.plusSeconds((from + n).toLong()), null,
            (from until from + n).map { HeartRateRecord.Sample(t0.plusSeconds(it.toLong()), 60L + it % 2) },
            Metadata.manualEntry(),
        )
        insertRecords(app, hr(0, 360))
        assertEquals(360, syncedPayload()["hr_samples"]!!.jsonArray.size)

        insertRecords(app, hr(360, 1))
        val kept = syncedPayload()["hr_samples"]!!.jsonArray.map { it.jsonArray[1].jsonPrimitive.content }
        assertEquals(181, kept.size)
        assertEquals(setOf("60"), kept.toSet())
    }

    @Test
    fun noStepRecordsSendNullAndFailedUploadKeepsLastSyncTime() {
        assertEquals(JsonNull, syncedPayload()["steps"])
        val prefs = PrefsStore(app)
        val lastSync = prefs.lastSyncAt
        val summary = prefs.lastSyncSummary
        assertNotEquals("", lastSync)

        backend.postCode = 500
        assertTrue(runBlocking { HealthConnectSync.syncNow(app) }.isFailure)
        assertEquals("Ошибка: HTTP 500: нет", prefs.lastSyncStatus)
        assertEquals(lastSync, prefs.lastSyncAt)
        assertEquals(summary, prefs.lastSyncSummary)
    }

    @Test
    fun missingHealthConnectSetsStatusAndPostsNothing() {
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.HEALTHCONNECT_SERVICE)
        assertTrue(runBlocking { HealthConnectSync.syncNow(app) }.isFailure)
        assertEquals("Health Connect не установлен", PrefsStore(app).lastSyncStatus)
        assertTrue(backend.noMorePosts())
    }
}
