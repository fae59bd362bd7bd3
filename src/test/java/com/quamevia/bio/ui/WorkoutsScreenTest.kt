/*
 * Drives the workouts and progress tabs through Compose, against a fake Backend whose overview and
 * POST status code each test sets. Robolectric shadows stand in for Bluetooth, text-to-speech and
 * the vibrator, and the inner Strap class plays a heart-rate strap by feeding scan results,
 * connection changes and measurement notifications into the app. For the session timer, tests turn
 * off the main clock's auto-advance and step it with tick, so countdowns, stage changes, speech
 * and vibration can be checked second by second. Saves are checked both by the JSON body the
 * backend received and by the message that then appears.
 */
package com.quamevia.bio.ui

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.Backend
import com.quamevia.bio.MainActivity
import java.time.Duration
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WorkoutsScreenTest {
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 5 seconds until some node shows exactly this text, for results that appear
     * only after a network round trip.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches an editable field by its text, which includes its label, and replaces its whole
     * content instead of appending to it.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /** The overview is fetched as the app starts: restart the activity against this one. */
    private fun openWorkouts(overview: String) {
        // Must be set before the recreate, since the restarted activity fetches the overview while
        // starting.
        backend.overview = overview
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Тренировки").performClick()
    }

    @Test
    fun bleStrapConnectsShowsPulseAndDisconnects() {
        compose.onNodeWithText("Тренировки").performClick()
        click("Подключить пульс (BLE)")
        // No Strap exists yet, so permissions are not granted; the first press asks for both scan
        // and connect, and the button stays as it was.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked)
        compose.onNodeWithText("Подключить пульс (BLE)").assertExists()

        val strap = Strap()
        // With permissions granted, this press scans, finds the advertised 0x180D device and
        // starts connecting.
        click("Подключить пульс (BLE)")
        compose.onNodeWithText("Подключение…").assertExists()
        compose.onNodeWithText("Отключить BLE").assertExists()
        assertTrue(shadowOf(strap.adapter.bluetoothLeScanner).scanCallbacks.isEmpty()) // stopped at the first match

        // Once connected, the app discovers the service and writes the enable-notification value
        // to the strap's 0x2902 descriptor.
        strap.link(BluetoothProfile.STATE_CONNECTED)
        compose.onNodeWithText("Подключено").assertExists()
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.toList(), shadowOf(strap.gatt).latestWrittenBytes.toList())
        // 8-bit bpm 72, RR 1024 and 896 /1024 s (1000 and 875 ms).
        strap.notify(0x10, 72, 0x00, 0x04, 0x80, 0x03)
        compose.onNodeWithText("72 уд/м").assertExists()
        // With RR 1000 and 875 ms, the one successive difference is 125, so RMSSD is 125.
        compose.onNodeWithText("RMSSD 125 мс").assertExists()
        // 16-bit bpm 152, 2 bytes of energy expended to skip, RR 1152 /1024 s (1125 ms).
        strap.notify(0x19, 0x98, 0x00, 0x34, 0x12, 0x80, 0x04)
        compose.onNodeWithText("152 уд/м").assertExists()
        // The RR series is now 1000, 875, 1125, with differences 125 and 250; sqrt((15625 + 62500)
        // / 2) ≈ 197.6, shown as 198.
        compose.onNodeWithText("RMSSD 198 мс").assertExists()

        // A disconnect the user asks for shows "Отключено", clears the bpm to a dash and closes
        // the GATT.
        click("Отключить BLE")
        compose.onNodeWithText("Отключено").assertExists()
        compose.onNodeWithText("— уд/м").assertExists()
        compose.onNodeWithText("Подключить пульс (BLE)").assertExists()
        assertTrue(shadowOf(strap.gatt).isClosed)
    }

    @Test
    fun bleShowsBluetoothOffAndLostLink() {
        compose.onNodeWithText("Тренировки").performClick()
        val strap = Strap()
        // With the adapter off, pressing connect shows the off message and no scan result is used.
        shadowOf(strap.adapter).setEnabled(false)
        click("Подключить пульс (BLE)")
        compose.onNodeWithText("Bluetooth выключен").assertExists()
        shadowOf(strap.adapter).setEnabled(true)
        click("Подключить пульс (BLE)")
        strap.link(BluetoothProfile.STATE_CONNECTED)
        // Flags 0x00 means an 8-bit bpm with no RR values, so only 80 follows.
        strap.notify(0x00, 80)
        compose.onNodeWithText("80 уд/м").assertExists()
        // A drop from the device side shows the lost-link text, unlike the user's own disconnect,
        // and still closes the GATT.
        strap.link(BluetoothProfile.STATE_DISCONNECTED)
        compose.onNodeWithText("Соединение потеряно").assertExists()
        compose.onNodeWithText("— уд/м").assertExists()
        compose.onNodeWithText("Подключить пульс (BLE)").assertExists()
        assertTrue(shadowOf(strap.gatt).isClosed)
    }

    @Test
    fun walkSessionCountsDownAndSavesAsWalkZ2() {
        compose.onNodeWithText("Тренировки").performClick()
        // Called after the activity has made its TextToSpeech, since voice() takes the last
        // instance created.
        val tts = voice()
        val vibrator = vibrator()
        click("Стопа · Ратлефф")
        compose.onNodeWithText("Протокол Ратлеффа (3×12)").assertExists()
        compose.onNodeWithText("8м · 90–125").assertExists()
        click("Ходьба Z2")
        // The main clock now moves only when the test says, so the session's one-second timer runs
        // just through tick.
        compose.mainClock.autoAdvance = false
        click("Старт тренировки")
        // One frame lets the start take effect: a 160 ms vibration and the first stage spoken with
        // its target range.
        compose.mainClock.advanceTimeByFrame()
        assertEquals(160L, vibrator.milliseconds)
        assertEquals("Разминка (спокойно). Целевой пульс от 100 до 118.", tts.lastSpokenText)
        compose.onNodeWithText("ЭТАП 1 / 3").assertExists()
        compose.onNodeWithText("5:00").assertExists()
        // Each tick takes one second off the stage countdown, from 5:00 to 4:59.
        tick(1)
        compose.onNodeWithText("4:59").assertExists()
        tick(1)
        compose.onNodeWithText("4:58").assertExists()
        compose.mainClock.autoAdvance = true
        // Set before the save because the list shown afterwards comes from this overview; its one
        // workout gives "1 запис.".
        backend.overview = """{"workouts":[{"title":"Ходьба Z2 (жиросжигание 35м)","duration_sec":120}]}"""
        click("Завершить и сохранить")
        val body = Json.parseToJsonElement(backend.nextPost("/api/workouts")).jsonObject
        assertEquals("walk_z2", body["type"]!!.jsonPrimitive.content)
        assertEquals("Ходьба Z2 (жиросжигание 35м)", body["title"]!!.jsonPrimitive.content)
        // Two ticks ran, so the saved duration is 2 seconds.
        assertEquals(2L, body["duration_sec"]!!.jsonPrimitive.long)
        assertEquals("Сессия сохранена.", tts.lastSpokenText)
        waitFor("Сессия «Ходьба Z2 (жиросжигание 35м)» сохранена в дневник!")
        waitFor("1 запис.")
        compose.onNodeWithText("Старт тренировки").assertExists()
        // A save the server refuses says so.
        backend.postCode = 500
        click("Старт тренировки")
        click("Завершить и сохранить")
        // Waits for the POST itself, so the request is known to have been sent before the message
        // is awaited.
        backend.nextPost("/api/workouts")
        waitFor("Ошибка записи: HTTP 500: нет")
        val logMsg = mutableStateOf("")
        // Calls the save function directly, outside the UI, and checks that the same error text
        // lands in the last state it is given.
        runBlocking { saveWorkoutLog(backend.url, "Бег", 125, {}, mutableStateOf(""), mutableIntStateOf(0), logMsg) }
        assertEquals("Ошибка записи: HTTP 500: нет", logMsg.value)
    }

    // Instrumented, so that the coach's System.currentTimeMillis follows Robolectric's clock.
    @Test
    @Config(instrumentedPackages = ["com.quamevia.bio.coach"])
    fun sessionCoachJudgesAStrapConnectedAfterStart() {
        // This test runs with the com.quamevia.bio.coach package instrumented, so the coach's
        // System.currentTimeMillis follows ShadowSystemClock.
        compose.onNodeWithText("Тренировки").performClick()
        val tts = voice()
        val strap = Strap()
        click("Ходьба Z2")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60)) // the clock starts near zero
        // The strap connects only after the session has started, which is the case this test
        // covers.
        compose.mainClock.autoAdvance = false
        click("Старт тренировки")
        compose.mainClock.advanceTimeByFrame()
        click("Подключить пульс (BLE)")
        strap.link(BluetoothProfile.STATE_CONNECTED)
        // 170 bpm lies well above the warm-up stage's 100–118 target.
        strap.notify(0x00, 170)
        // Moves the system clock and the Compose clock together one second at a time, so the
        // coach's time-based judgement sees 13 seconds of this reading.
        repeat(13) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            tick(1)
        }
        assertEquals("Притормози, пульс 170, цель до 118.", tts.lastSpokenText)
    }

    @Test
    fun runSessionAdvancesStepsAndFinishesByItself() {
        // Today's session has two steps: 2 seconds at 140–155 and 1 second at 100–120, which is 3
        // seconds in all.
        openWorkouts(
            """{"runcoach":{"todaySession":{"title":"Интервалы","steps":[""" +
                """{"name":"Бег","sec":2,"hrMin":140,"hrMax":155},{"name":"Шаг","sec":1,"hrMin":100,"hrMax":120}]}}}""",
        )
        // The session title appears in upper case.
        waitFor("ИНТЕРВАЛЫ")
        val tts = voice()
        val vibrator = vibrator()
        compose.mainClock.autoAdvance = false
        click("Старт тренировки")
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Цель 140–155 уд/м").assertExists()
        // After one second the 2-second first step is still running.
        tick(1)
        compose.onNodeWithText("ЭТАП 1 / 2").assertExists()
        tick(1)
        // After two seconds the second step starts with 0:01 left; the step change gives a 350 ms
        // vibration and speaks the new target.
        compose.onNodeWithText("ЭТАП 2 / 2").assertExists()
        compose.onNodeWithText("Шаг").assertExists()
        compose.onNodeWithText("0:01").assertExists()
        assertEquals(350L, vibrator.milliseconds)
        assertEquals("Шаг. Целевой пульс от 100 до 120.", tts.lastSpokenText)
        // The third second ends the last step, so the session finishes and saves without the
        // button being pressed.
        tick(1)
        assertEquals("Тренировка завершена. Отличная работа.", tts.lastSpokenText)
        compose.mainClock.autoAdvance = true
        val body = Json.parseToJsonElement(backend.nextPost("/api/workouts")).jsonObject
        assertEquals("coach", body["type"]!!.jsonPrimitive.content)
        assertEquals("Интервалы", body["title"]!!.jsonPrimitive.content)
        // The saved duration is the sum of the steps, 2 + 1 = 3 seconds.
        assertEquals(3L, body["duration_sec"]!!.jsonPrimitive.long)
        waitFor("Сессия «Интервалы» сохранена в дневник!")
    }

    @Test
    fun strengthEntryPostsAndShowsServerError() {
        compose.onNodeWithText("Тренировки").performClick()
        click("Силовая")
        click("Выпады")
        type("Подх.", "4")
        type("Повт.", "8")
        type("кг", "22.5")
        click("Записать упражнение")
        // The typed fields reach the body as numbers: sets and reps as integers and the load as
        // 22.5.
        assertEquals("""{"exercise":"Выпады","sets":4,"reps":8,"load_kg":22.5}""", backend.nextPost("/api/strength"))
        waitFor("Силовая «Выпады» добавлена в нагрузку дня!")
        backend.postCode = 500
        click("Записать упражнение")
        backend.nextPost("/api/strength")
        waitFor("Ошибка записи: HTTP 500: нет")
    }

    @Test
    fun recentWorkoutsListTheFirstSix() {
        // Adds six workouts titled "Тренировка 2" to "Тренировка 7", so the overview holds eight
        // in all.
        val items = (2..7).joinToString("") { """,{"title":"Тренировка $it","duration_sec":600}""" }
        openWorkouts(
            """{"workouts":[{"started_at":"2026-12-15T07:00:00Z","type":"run","title":"Лёгкий бег",""" +
                """"duration_sec":1830,"distance_m":5230,"avg_hr":142},{"type":"walk_z2","duration_sec":600}$items]}""",
        )
        // The count covers all eight entries, even though only six are listed.
        waitFor("8 запис.")
        compose.onNodeWithText("Лёгкий бег").performScrollTo()
        // The date shown is the date part of started_at.
        compose.onNodeWithText("2026-12-15").assertExists()
        // 1830 s shows as 30 minutes, 5230 m as 5.23 km, and avg_hr as the bpm.
        compose.onNodeWithText("30м · 5.23 км · 142 уд/м").assertExists()
        // An entry without a title is listed by its type.
        compose.onNodeWithText("walk_z2").assertExists()
        // The first six are "Лёгкий бег", the walk_z2 entry and "Тренировка 2" to "Тренировка 5",
        // so "Тренировка 6" is left out.
        compose.onNodeWithText("Тренировка 5").assertExists()
        compose.onNodeWithText("Тренировка 6").assertDoesNotExist()
    }

    @Test
    fun progressWeightAndHeelCheckinArePosted() {
        compose.onNodeWithText("Прогресс").performClick()
        type("Вес, кг", "81.4")
        // Set before saving because the target shown after the save comes from the overview
        // fetched then.
        backend.overview = """{"weightEnergy":{"targetWeightKg":74.0}}"""
        click("Записать вес")
        assertEquals("""{"weight_kg":81.4}""", backend.nextPost("/api/weight"))
        waitFor("Вес 81.4 кг сохранён")
        waitFor("цель 74.0 кг")
        type("Пятка 0–10", "3")
        click("Пятка + вес")
        // The check-in carries the weight still in the weight field along with the pain score.
        assertEquals("""{"morning_heel_pain":3,"weight_kg":81.4}""", backend.nextPost("/api/runcoach/checkin"))
        waitFor("Чек-ин пятки (3/10) сохранён")
        // Without a weight the check-in still goes, with the pain capped at 10.
        type("Вес, кг", "")
        type("Пятка 0–10", "12")
        click("Пятка + вес")
        // A blank weight field is sent as null, and 12 is sent as 10.
        assertEquals("""{"morning_heel_pain":10,"weight_kg":null}""", backend.nextPost("/api/runcoach/checkin"))
        waitFor("Чек-ин пятки (10/10) сохранён")
    }

    /**
     * Makes ru-RU available and fires the app's init listener with SUCCESS, so speech goes through
     * and lastSpokenText records it.
     */
    private fun voice() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru", "RU"))
        it.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun vibrator() =
        shadowOf(compose.activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)

    /** The session timer's one-second delays run on the test clock. */
    private fun tick(seconds: Int) {
        repeat(seconds) { compose.mainClock.advanceTimeBy(1_000) }
        // After the one-second steps, one more frame lets the UI recompose to the new state before
        // assertions.
        compose.mainClock.advanceTimeByFrame()
    }

    /** A heart-rate strap played by the Bluetooth shadows: permissions granted, adapter on, advertising 0x180D. */
    private inner class Strap {
        val adapter = compose.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val device: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        /**
         * The Heart Rate Measurement characteristic (0x2A37), notify-only, to which notify
         * delivers values.
         */
        val ch = BluetoothGattCharacteristic(uuid(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        /**
         * Set only when the app connects, through the interceptor below, so notify works only
         * after the app has called connect.
         */
        lateinit var gatt: BluetoothGatt

        init {
            shadowOf(compose.activity.application)
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(adapter).setEnabled(true)
            // Advertising data: the complete list of 16-bit service UUIDs, 0x180D.
            val record = ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0D, 0x18))
            // Queued for the app's next scan, with an RSSI of -50 and a timestamp of 0.
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
            // The 0x2902 descriptor is where the app writes the enable-notification value checked
            // after connecting.
            ch.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
            val hr = BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            hr.addCharacteristic(ch)
            // Runs when the app opens a GATT to this device; it keeps that GATT and offers the
            // heart-rate service and notifications on it.
            shadowOf(device).setGattConnectionInterceptor { g ->
                gatt = g
                shadowOf(g).addDiscoverableService(hr)
                shadowOf(g).allowCharacteristicNotification(ch)
            }
        }

        /**
         * Reports the connection state to the app's GATT callback with a success status.
         */
        fun link(state: Int) = shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state)

        /**
         * Each int is cut to a byte, so 0x98 (152) arrives as the signed byte -104, and the bytes
         * go straight to the app's onCharacteristicChanged.
         */
        fun notify(vararg b: Int) =
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch, ByteArray(b.size) { b[it].toByte() })
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID, so 0x180D gives
     * "0000180d-0000-1000-8000-00805f9b34fb".
     */
    private fun uuid(short: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))
}
