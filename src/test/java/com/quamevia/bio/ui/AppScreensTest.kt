/*
 * Launches MainActivity under Robolectric against the Backend rule and drives it through Compose
 * semantics: the header status, the four tabs, the theme cycle, the demo toggle, habit and journal
 * posts, voice mute, progress cards, the notification and Health Connect permission flows and the
 * server address field. Every server answer is held on a latch until waitFor opens it, and waitFor
 * then waits for text the answer brings to the screen. Each test launches through start, which
 * stores the scenario, and close shuts the activity and frees any held answer.
 */
package com.quamevia.bio.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quamevia.bio.Backend
import com.quamevia.bio.MainActivity
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.health.HealthConnectSync
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The app as it is joined: MainActivity against [Backend], driven through its four tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppScreensTest {
    /**
     * Order 0 runs Backend's before first and its after last, so the server address is stored
     * before launch and the server outlives the Compose rule.
     */
    @get:Rule(order = 0) val backend = Backend()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PrefsStore(app)
    /**
     * Today's ISO date, which the journal JSON needs for the entry to count as today's.
     */
    private val today = LocalDate.now().toString()
    /**
     * A getter, so each use looks the service up again.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Volatile because server threads wait on it while the test thread replaces it.
     */
    @Volatile private var gate = CountDownLatch(1)

    /**
     * The server's answers wait for [waitFor]. The test's effect dispatcher resumes the app's fetch on
     * the IO thread (a device resumes it on the main thread), so the app then writes its state and
     * composes there; doing that while the main thread composes loses updates or throws. [waitFor]
     * lets the answers go while the main thread sleeps.
     */
    @Before
    fun holdAnswers() {
        // Wraps the dispatcher Backend set in before; the wrapped one runs first, so a POST is
        // already recorded for nextPost while its reply is still held.
        val answer = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                answer.dispatch(request).also { gate.await(10, TimeUnit.SECONDS) }
        }
    }

    @After
    fun close() {
        // The gate is opened after the activity closes, so any reply still held is sent instead of
        // waiting out its 10 s.
        scenario?.close()
        gate.countDown()
    }

    private fun start(overview: String = "{}"): ActivityScenario<MainActivity> {
        // Set before launch, so the fetch the launch triggers gets this body.
        backend.overview = overview
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Lets the server answer, then waits for what the answers bring to the screen. */
    private fun waitFor(text: String, substring: Boolean = false) {
        // Opening the gate sends every held answer at once.
        gate.countDown()
        try {
            compose.waitUntil(10_000) {
                // Each check first sleeps 100 ms, leaving the main thread idle while the answer is
                // applied; waitUntil gives up after 10 s.
                Thread.sleep(100)
                compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // A fresh, closed latch holds the next answers, even when the wait timed out.
            gate = CountDownLatch(1)
        }
    }

    private fun shown(vararg texts: String) = texts.forEach {
        // The page scrolls, so the node is scrolled into view first; assertIsDisplayed fails for
        // nodes off screen.
        compose.onNodeWithText(it).performScrollTo().assertIsDisplayed()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Clicks a node outside the scrolling page: the header and the bottom bar. */
    private fun press(label: String) = compose.onNodeWithText(label).performClick()

    private fun journal(vararg tags: String) =
        """{"whoop":{"journal":[{"entry_date":"$today","tags":[${tags.joinToString(",") { "\"$it\"" }}]}]}}"""

    @Test
    fun startCreatesChannelSchedulesSyncAndShowsTabsEvenWithoutServer() {
        // A 500 on the overview still shows the header and tabs, with "Нет связи" in the status.
        backend.overviewCode = 500
        start()
        waitFor("Нет связи", substring = true)
        compose.onNodeWithText("Garo Bio").assertIsDisplayed()
        listOf("Сегодня", "Тренировки", "Прогресс", "Синк").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // Exactly one notification channel after launch.
        assertEquals(1, notifications.notificationChannels.size)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("garo_bio_hc_periodic_sync").get()
        // One unique periodic work under this name, waiting to run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun overviewReloadsAfterSaveAndStatusFollowsTheServer() {
        // Set before launch, so the header shows this stored status.
        prefs.lastSyncStatus = "Синк 08:00"
        start("""{"whoop":{"recovery":{"score":63}}}""")
        waitFor("63% восст. · Синк 08:00", substring = true)
        // Sets the overview the reload will return, taps a habit, then waits for its POST and the
        // new header.
        fun save(code: Int, score: Int, header: String) {
            backend.overviewCode = code
            backend.overview = """{"whoop":{"recovery":{"score":$score}}}"""
            tap("Магний")
            backend.nextPost("/api/journal")
            waitFor(header, substring = true)
        }
        // Only "Нет связи" is replaced by a successful fetch; a failed one keeps the figures.
        save(200, 66, "66% восст. · Синк 08:00")
        // The fetch fails: the figures stay at 66 and only the status changes to "Нет связи".
        save(500, 70, "66% восст. · Нет связи")
        save(200, 70, "70% восст. · Синхр.")
        // 1 GET at launch plus 3 saves of 1 POST and 1 GET each makes 7 requests.
        assertEquals(7, backend.server.requestCount)
    }

    @Test
    fun themeCyclesIsStoredAndRestored() {
        val scenario = start()
        // Reads the status bar appearance from the activity's window on its thread.
        fun lightBars(): Boolean {
            var light = false
            scenario.onActivity {
                light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars
            }
            return light
        }
        // The header button shows the current mode and moves to the next one: Тёмная, Светлая,
        // OLED, then Тёмная again, stored as "light", "oled" and "dark".
        press("Тёмная")
        compose.onNodeWithText("Светлая").assertIsDisplayed()
        assertEquals("light", prefs.themeMode)
        assertTrue(lightBars())
        press("Светлая")
        compose.onNodeWithText("OLED").assertIsDisplayed()
        assertEquals("oled", prefs.themeMode)
        assertFalse(lightBars())
        // Pressing "OLED" after recreate works only if the mode was restored from the preferences.
        scenario.recreate()
        press("OLED")
        compose.onNodeWithText("Тёмная").assertIsDisplayed()
        assertEquals("dark", prefs.themeMode)
        press("Синк")
        tap("Светлая")
        // The header button and the Sync tab's option both read "Светлая".
        compose.onAllNodesWithText("Светлая").assertCountEquals(2)
        assertEquals("light", prefs.themeMode)
        scenario.recreate()
        compose.onNodeWithText("Светлая").assertIsDisplayed()
        // The light status bars come back after recreate too.
        assertTrue(lightBars())
    }

    @Test
    fun demoToggleShowsDemoOverviewAndBack() {
        start("""{"whoop":{"recovery":{"score":41}}}""")
        waitFor("41% восст.", substring = true)
        press("Демо")
        compose.onNodeWithText("превью 30 дней", substring = true).assertIsDisplayed()
        // "84%" appears twice in the demo overview and nowhere in the fetched one.
        compose.onAllNodesWithText("84%").assertCountEquals(2)
        shown("Неделя 4 · Бег/ходьба база")
        // The demo never replaces the fetched overview.
        press("Демо: Вкл")
        compose.onNodeWithText("41% восст.", substring = true).assertIsDisplayed()
        compose.onAllNodesWithText("84%").assertCountEquals(0)
        // Toggling the demo on and off makes no further request; only the launch fetch was made.
        assertEquals(1, backend.server.requestCount)
    }

    @Test
    fun todayShowsTheOverviewAndOpensWorkoutsAndProgress() {
        // Each shown text below comes from a field here; e.g. actualMin 435 is shown as "7ч 15м"
        // and sleepNeedMin 450 as "7ч 30м".
        start(
            """{"whoop":{"recovery":{"score":63,"zone":"green","rhrEstimated":58,"hrvRmssd":71.0,"hrvSource":"rmssd"},
            "strain":{"score":9.5,"targetStrainRange":[12.0,16.0]},
            "sleepCoach":{"actualMin":435,"sleepNeedMin":450,"sleepPerformancePct":88,"recommendedBedtime":"22:40"},
            "stressMonitor":{"current":1.4},
            "healthMonitor":{"vitals":[{"label":"SpO2","value":97.0,"unit":"%","range":"94–100"}]},
            "healthspan":{"chronoAge":35,"bioAge":31.5,"deltaYears":-3.5,"paceOfAging":0.8}},
            "runcoach":{"activeRule":"HEEL_PAIN_GATE","todaySession":{"title":"Темп 5×1 км","durationMin":45}},
            "weightEnergy":{"remainingKg":4.2,"steps":6500,"stepGoal":8000}}""",
        )
        waitFor("Зелёная зона · готов")
        shown("пн", "вс", "ВОССТАНОВЛЕНИЕ")
        // Two nodes carry this text; the second one is clicked.
        compose.onAllNodesWithText("Нагрузка")[1].performClick()
        shown("НАГРУЗКА ДНЯ", "Из 21 · коридор 12–16")
        compose.onAllNodesWithText("Сон")[1].performClick()
        shown("СОН", "Факт 7ч 15м · план 7ч 30м")
        shown("ln(RMSSD)", "58", "HRV", "71", "1.4", "22:40")
        shown("Защита пятки", "9.5 / 21.0", "коридор 12.0–16.0", "Темп 5×1 км")
        shown("Вес не внесён", "осталось 4.2 кг", "6500 / 8000")
        shown("SpO2", "97.0 %", "норма 94–100", "31.5 лет", "-3.5 лет", "паспортный 35")
        // The button's duration comes from todaySession's durationMin, 45.
        tap("Открыть тренировку · 45 мин")
        shown("РЕЖИМ ТРЕНИРОВКИ")
        press("Сегодня")
        tap("Записать вес и чек-ин дня")
        shown("ДИНАМИКА ВЕСА И ПЯТКИ")
    }

    @Test
    fun habitsAndJournalTagsPostTodaysSetAndReload() {
        start(journal("Магний", "Алкоголь"))
        // One of the four habit tiles is done before any tap.
        waitFor("1 из 4")
        // Set before the tap, so the reload after the POST returns both new tags.
        backend.overview = journal("Магний", "Алкоголь", "Бег", "Силовая")
        tap("Бег")
        // Tags that have no habit tile are kept in the set.
        assertEquals("""{"tags":["Магний","Алкоголь","Бег"]}""", backend.nextPost("/api/journal"))
        // A tap before the reload builds on the one before it.
        tap("Силовая")
        assertEquals("""{"tags":["Магний","Алкоголь","Бег","Силовая"]}""", backend.nextPost("/api/journal"))
        waitFor("3 из 4")
        press("Прогресс")
        // A tag in today's set shows with a check mark; "Кофеин поздно" is not set yet.
        shown("✓ Алкоголь", "✓ Бег", "Кофеин поздно")
        // The reload after the next two taps returns this set, with Магний removed.
        backend.overview = journal("Алкоголь", "Бег", "Силовая", "Кофеин поздно")
        tap("✓ Магний")
        // Tapping a checked tag removes it and keeps the order of the others.
        assertEquals("""{"tags":["Алкоголь","Бег","Силовая"]}""", backend.nextPost("/api/journal"))
        tap("Кофеин поздно")
        assertEquals("""{"tags":["Алкоголь","Бег","Силовая","Кофеин поздно"]}""", backend.nextPost("/api/journal"))
        waitFor("✓ Кофеин поздно")
        compose.onNodeWithText("✓ Магний").assertDoesNotExist()
    }

    @Test
    fun voiceMuteStopsTheCoachAndIsRestored() {
        val scenario = start()
        press("Тренировки")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Starts an utterance so that isStopped below shows mute stopped speech already in
        // progress.
        tts.speak("Разминка", TextToSpeech.QUEUE_FLUSH, null, "playing")
        tap("Голос: Вкл")
        shown("Голос: Выкл")
        // The mute is stored, which is why it survives recreate.
        assertTrue(prefs.voiceCoachMuted)
        assertTrue(shadowOf(tts).isStopped)
        scenario.recreate()
        press("Тренировки")
        shown("Голос: Выкл")
    }

    @Test
    fun progressCardsShowTheServersFigures() {
        start(
            """{"weightEnergy":{"targetWeightKg":76.0,"weeklyRateKg":-0.4,"paceLabel":"ровно",
            "series":[{"date":"d1","kg":80.3,"ma3":80.1},{"date":"d2","kg":79.5,"ma3":79.8}]},
            "whoop":{"sleepCoach":{"actualMin":435,"sleepNeedMin":450,"efficiencyPct":91,"consistencyPct":88,
            "stages":{"deepMin":95,"remMin":110,"lightMin":230,"awakeMin":20},
            "bedtimeTargets":{"peak":"22:50","perform":"23:40","getBy":"00:30"}},
            "pmc":{"ctl":41.5,"atl":48.2,"tsb":-6.7,"acwr":1.3,"acwrZone":"caution",
            "series":[{"date":"d1","ctl":40.0,"atl":45.0,"tsb":-5.0},{"date":"d2","ctl":41.5,"atl":48.2,"tsb":-6.7}]},
            "journalImpact":[{"tag":"Алкоголь","withCount":4,"deltaRecoveryPct":-12,"deltaDeepMin":-18},
            {"tag":"Магний","withCount":6,"deltaRecoveryPct":5,"deltaDeepMin":0}]}}""",
        )
        press("Прогресс")
        waitFor("Алкоголь (4 дн.)")
        // Weight figures come from targetWeightKg, the series and weeklyRateKg with paceLabel.
        shown("76.0–80.3 кг", "Темп: -0.4 кг/нед · ровно")
        shown("регуляр. 88%", "7ч 15м", "план 7ч 30м · эффект. 91%", "Глуб. 95м", "REM 110м", "Лёгк. 230м", "Бодр. 20м")
        shown("22:50", "23:40", "00:30")
        // acwrZone "caution" is shown as "Повышенная нагрузка".
        shown("ACWR 1.3 · Повышенная нагрузка", "41.5", "48.2", "-6.7")
        // Two series points are enough for the chart, so the "not enough days" text is absent.
        compose.onNodeWithText("Недостаточно дней", substring = true).assertDoesNotExist()
        // A zero delta is shown with a plus sign, "+0м".
        shown("-12% восст. · -18м глуб.", "Магний (6 дн.)", "+5% восст. · +0м глуб.")
    }

    @Test
    fun syncTabNotificationsAskPermissionThenPostTest() {
        val scenario = start("""{"whoop":{"recovery":{"score":63}}}""")
        waitFor("63% восст.", substring = true)
        press("Синк")
        // The switch starts on.
        val switch = compose.onNode(isToggleable()).performScrollTo().assertIsOn()
        switch.performClick().assertIsOff()
        assertFalse(prefs.notificationsEnabled)
        // Turning the switch off requests nothing.
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        switch.performClick().assertIsOn()
        assertTrue(prefs.notificationsEnabled)
        // Turning it back on without the permission shows the button and requests
        // POST_NOTIFICATIONS.
        shown("Разрешить уведомления")
        scenario.onActivity {
            val req = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), req.requestedPermissions.toList())
            shadowOf(it.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            backend.overview = """{"whoop":{"recovery":{"score":64}}}"""
            // Answers as the system dialog would; the app then fetches the overview again, now
            // with score 64.
            it.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The answer reloads the overview.
        waitFor("64% восст.", substring = true)
        tap("Тест уведомления")
        // single() fails if more than one notification was posted.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Garo Bio · Восстановление 64%", posted.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun syncTabChannelsPermissionsAndServerUrl() {
        val scenario = start(
            """{"syncStatus":[{"channel":"zepp_cloud","last_status":"ok","records_count":14},
            {"channel":"health_connect","last_status":"failed","last_error":"токен истёк"}]}""",
        )
        press("Синк")
        // "ok" with records_count 14 is shown as "работает (14)", and "failed" as "ошибка" with
        // last_error below it.
        waitFor("работает (14)")
        shown("ошибка", "токен истёк", "Нужно выдать права Health Connect")
        tap("Разрешить фон в OriginOS (без ограничений)")
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            // The battery button opens the ignore-optimizations settings for this package.
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
            assertEquals("package:com.quamevia.bio", started.dataString)
        }
        tap("Выдать права Health Connect")
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            // The request must ask for exactly the required set.
            assertEquals(HealthConnectSync.REQUIRED_PERMISSIONS, req.requestedPermissions.toSet())
            req.requestedPermissions.forEach { a.packageManager.grantRuntimePermission(a.packageName, it, Process.myUserHandle()) }
            // Replaces the only 14 in the body, so the reload after the answer shows 15.
            backend.overview = backend.overview.replace("14", "15")
            // A new IntArray is all zeros, and 0 is PERMISSION_GRANTED, so every request is
            // answered as granted.
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        }
        waitFor("работает (15)")
        shown("Все права Health Connect выданы (включая фон и вес)")
        shown("Проверить права Health Connect")
        // The server's channel status outranks the local permission state.
        shown("ошибка")
        // The address field is the only node that accepts text; the stored value loses its spaces
        // and trailing slash.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("  http://10.0.2.2:8798/ ")
        assertEquals("http://10.0.2.2:8798", prefs.serverUrl)
    }
}
