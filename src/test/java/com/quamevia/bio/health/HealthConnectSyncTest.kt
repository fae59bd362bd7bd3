/*
 * Runs HealthConnectSync.syncNow on records inserted through the Health Connect client and
 * inspects the JSON it posts to the Backend rule. The cases are: heart-rate samples thinned once
 * they exceed 360, reads that go past one page, overlapping sources counted once, null steps when
 * there are none, failed uploads that keep the last sync fields, and a missing Health Connect that
 * posts nothing. Each test pins the local time to noon and grants every permission first; the
 * default time zone is restored afterwards.
 */
package com.quamevia.bio.health

import android.app.Application
import android.content.Context
import android.health.connect.datatypes.DataOrigin
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.Backend
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.notify.setLocalTime
import com.quamevia.bio.stubs.HostApplication
import java.time.Instant
import java.time.LocalTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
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
    // Grants each permission at runtime for this package and the current user, with no dialog.
    app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle())
}

fun insertRecords(ctx: Context, vararg records: Record) {
    // runBlocking is needed because insertRecords suspends.
    runBlocking { HealthConnectClient.getOrCreate(ctx).insertRecords(records.toList()) }
}

@RunWith(AndroidJUnit4::class)
class HealthConnectSyncTest {
    @get:Rule val backend = Backend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // setLocalTime changes the default time zone, which restoreZone puts back after each test.
        setLocalTime(LocalTime.NOON)
        grantHealthConnect(app)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun syncedPayload(): JsonObject {
        // getOrThrow fails the test with the sync's own error instead of waiting 5 s for a POST
        // that never comes.
        runBlocking { HealthConnectSync.syncNow(app) }.getOrThrow()
        return Json.parseToJsonElement(backend.nextPost("/api/ingest/health-connect")).jsonObject
    }

    @Test
    fun moreThan360HeartRateSamplesKeepEverySecondOne() {
        // 900 s back leaves room for all 361 one-second samples before now.
        val t0 = Instant.now().minusSeconds(900)
        // bpm 60 at even positions, 61 at odd ones.
        fun hr(from: Int, n: Int) = HeartRateRecord(
            t0.plusSeconds(from.toLong()), null, t0.plusSeconds((from + n).toLong()), null,
            (from until from + n).map { HeartRateRecord.Sample(t0.plusSeconds(it.toLong()), 60L + it % 2) },
            Metadata.manualEntry(),
        )
        insertRecords(app, hr(0, 360))
        // At exactly 360 samples nothing is dropped.
        assertEquals(360, syncedPayload()["hr_samples"]!!.jsonArray.size)

        insertRecords(app, hr(360, 1))
        // Each sample is a JSON array whose second element is the bpm.
        val kept = syncedPayload()["hr_samples"]!!.jsonArray.map { it.jsonArray[1].jsonPrimitive.content }
        // 361 samples (positions 0 to 360) become the 181 even positions 0, 2, …, 360, all of
        // which carry bpm 60.
        assertEquals(181, kept.size)
        assertEquals(setOf("60"), kept.toSet())
    }

    @Test
    fun recordsPastOnePageCountAndOverlappingSourcesCountOnce() {
        val t0 = Instant.now().minusSeconds(3600)
        fun at(s: Int) = t0.plusSeconds(s.toLong())
        // 1001 one-second records each, more than a read page holds.
        insertRecords(app, *Array(1001) { StepsRecord(at(it), null, at(it + 1), null, 1, Metadata.manualEntry()) })
        insertRecords(app, *Array(1001) {
            HeartRateRecord(at(it), null, at(it + 1), null, listOf(HeartRateRecord.Sample(at(it), 70)), Metadata.manualEntry())
        })
        insertRecords(app, TotalCaloriesBurnedRecord(at(0), null, at(1001), null, Energy.kilocalories(100.0), Metadata.manualEntry()))
        // A watch writes the same time later: Health Connect counts the first source alone.
        val watch = android.health.connect.datatypes.Metadata.Builder()
            .setDataOrigin(DataOrigin.Builder().setPackageName("com.example.watch").build()).build()
        (app as HostApplication).healthConnectRecords += listOf(
            android.health.connect.datatypes.StepsRecord.Builder(watch, at(0), at(1001), 900).build(),
            android.health.connect.datatypes.TotalCaloriesBurnedRecord.Builder(
                watch, at(0), at(1001), android.health.connect.datatypes.units.Energy.fromCalories(150_000.0),
            ).build(),
        )
        val payload = syncedPayload()
        // 1001 rather than 1901: the watch's 900 steps over the same span are not added.
        assertEquals(1001, payload["steps"]!!.jsonPrimitive.int)
        // 100 rather than 250: the watch's 150,000 cal, or 150 kcal, are not added.
        assertEquals(100, payload["calories"]!!.jsonPrimitive.int)
        // 1001 samples exceed 360, so every second one is kept: positions 0 to 1000 in steps of
        // two give 501.
        assertEquals(501, payload["hr_samples"]!!.jsonArray.size)
    }

    @Test
    fun noStepRecordsSendNullAndFailedUploadKeepsLastSyncTime() {
        // With no step records the field is JSON null, not 0; this successful sync also sets the
        // last sync fields read below.
        assertEquals(JsonNull, syncedPayload()["steps"])
        val prefs = PrefsStore(app)
        val lastSync = prefs.lastSyncAt
        val summary = prefs.lastSyncSummary
        assertNotEquals("", lastSync)

        // The Backend replies "нет" to any POST whose code is not 200, which gives the status text
        // checked below.
        backend.postCode = 500
        assertTrue(runBlocking { HealthConnectSync.syncNow(app) }.isFailure)
        assertEquals("Ошибка: HTTP 500: нет", prefs.lastSyncStatus)
        assertEquals(lastSync, prefs.lastSyncAt)
        assertEquals(summary, prefs.lastSyncSummary)
    }

    @Test
    fun missingHealthConnectSetsStatusAndPostsNothing() {
        // Removing the system service makes Health Connect unavailable, so the sync fails before
        // anything is posted.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.HEALTHCONNECT_SERVICE)
        assertTrue(runBlocking { HealthConnectSync.syncNow(app) }.isFailure)
        assertEquals("Health Connect не установлен", PrefsStore(app).lastSyncStatus)
        assertTrue(backend.noMorePosts())
    }
}
