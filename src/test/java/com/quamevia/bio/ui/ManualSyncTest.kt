/*
 * Checks that a manual sync sends the Health Connect readings to the backend and shows the reply.
 * The test fixes the local time, grants Health Connect and writes steps, heart-rate, sleep and
 * exercise records. It then presses the sync button and reads the JSON body posted to the ingest
 * endpoint. Last, it waits for the summary line on screen and checks that the same status and
 * summary were stored in PrefsStore.
 */
package com.quamevia.bio.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.Backend
import com.quamevia.bio.MainActivity
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.health.grantHealthConnect
import com.quamevia.bio.health.insertRecords
import com.quamevia.bio.notify.setLocalTime
import java.time.Instant
import java.time.LocalTime
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ManualSyncTest {
    /**
     * The lower order makes this the outer rule, so the backend is set up before the activity
     * launches and is torn down after it.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Captured when the test instance is built and put back in restoreZone, so a default zone
     * changed during the test does not carry into later tests.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun syncButtonPostsHealthConnectReadingsAndShowsTheSummary() {
        // Pins the local clock so minute-of-day values are fixed: now reads 12:00, so ago(10) is
        // 11:50, minute 710.
        setLocalTime(LocalTime.NOON)
        val app = compose.activity.application
        grantHealthConnect(app)
        val now = Instant.now()
        // Turns minutes before now into an Instant; ago(540) is nine hours back, 03:00 local.
        fun ago(min: Long) = now.minusSeconds(min * 60)
        val night = ago(540)
        // Stage offsets are minutes from night, so stage(30, 270, …) runs from 03:30 to 07:30.
        fun stage(from: Long, to: Long, type: Int) =
            SleepSessionRecord.Stage(night.plusSeconds(from * 60), night.plusSeconds(to * 60), type)
        insertRecords(
            app,
            StepsRecord(ago(30), null, ago(20), null, 1234, Metadata.manualEntry()),
            HeartRateRecord(
                ago(10), null, ago(9), null,
                listOf(HeartRateRecord.Sample(ago(10), 61), HeartRateRecord.Sample(ago(9), 63)),
                Metadata.manualEntry(),
            ),
            SleepSessionRecord(
                night, null, ago(60), null, Metadata.manualEntry(),
                stages = listOf(
                    stage(0, 30, SleepSessionRecord.STAGE_TYPE_AWAKE),
                    stage(30, 270, SleepSessionRecord.STAGE_TYPE_LIGHT),
                    stage(270, 330, SleepSessionRecord.STAGE_TYPE_DEEP),
                    stage(330, 420, SleepSessionRecord.STAGE_TYPE_REM),
                ),
            ),
            ExerciseSessionRecord(
                ago(300), null, ago(255), null, Metadata.manualEntry(),
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, title = "Интервалы", exerciseRoute = null,
            ),
        )

        compose.onNodeWithText("Синк").performClick()
        // Scrolls first so the button is reachable wherever it sits in the sync tab.
        compose.onNodeWithText("Синхронизировать сейчас").performScrollTo().performClick()

        val sent = Json.parseToJsonElement(backend.nextPost("/api/ingest/health-connect")).jsonObject
        assertEquals("1234", sent["steps"]!!.jsonPrimitive.content)
        // Minute of the local day and bpm; sleep counts deep + REM + light, not the awake 30.
        assertEquals("[[710,61],[711,63]]", sent["hr_samples"].toString())
        // The sleep stages give light 240 + deep 60 + REM 90 = 390 minutes, and the awake stage
        // gives 30.
        assertEquals("390", sent["sleep_total_min"]!!.jsonPrimitive.content)
        assertEquals("30", sent["sleep_awake_min"]!!.jsonPrimitive.content)
        val run = sent["exercises"]!!.jsonArray.single().jsonObject
        assertEquals("Интервалы", run["title"]!!.jsonPrimitive.content)
        assertEquals("${ExerciseSessionRecord.EXERCISE_TYPE_RUNNING}", run["type"]!!.jsonPrimitive.content)
        // The run spans ago(300) to ago(255), 45 minutes, which is 2700 seconds.
        assertEquals("2700", run["duration_sec"]!!.jsonPrimitive.content)

        // HR counts the two samples, then come the step total, the 390 sleep minutes and one
        // exercise.
        val summary = "HR=2 · Шаги=1234 · Сон=390м · Трен=1"
        // The reply arrives asynchronously, so this polls for up to 5 seconds rather than
        // asserting at once.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Последний ответ: OK · $summary").fetchSemanticsNodes().isNotEmpty()
        }
        val prefs = PrefsStore(app)
        assertEquals("OK", prefs.lastSyncStatus)
        assertEquals(summary, prefs.lastSyncSummary)
    }
}
