/*
 * Tests BioNotifier's morning summary against a clock moved by shifting the default time zone.
 * setLocalTime makes the local time of day read a chosen value, and postedTitles reads the titles
 * from Robolectric's notification manager. The single test opens the gates in order: notification
 * permission, the app's switch, the 07:30 time and the once-a-day stamp. Finally it checks that
 * the test notification is posted even with the switch off.
 */
package com.quamevia.bio.notify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamevia.bio.data.OverviewResponseDto
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.data.RecoveryDto
import com.quamevia.bio.data.WhoopDto
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Moves the default time zone so that the local clock reads [time] now: the app reads the time of day
 * with LocalTime.now() / LocalDate.now() and has no other clock. Restore the saved zone after the test.
 */
fun setLocalTime(time: LocalTime) {
    // Offset = wanted second of day minus the current UTC second of day; e.g. UTC 10:00 (36000)
    // and wanted 12:00 (43200) give +7200, a +02:00 zone.
    var offset = time.toSecondOfDay() - LocalTime.now(ZoneOffset.UTC).toSecondOfDay()
    // Folds the offset into (-12 h, +12 h]: UTC 23:00 (82800) and wanted 01:00 (3600) give -79200,
    // which becomes +7200.
    if (offset > 43_200) offset -= 86_400 else if (offset <= -43_200) offset += 86_400
    // SimpleTimeZone takes milliseconds, and the zone id is the offset written as text.
    TimeZone.setDefault(SimpleTimeZone(offset * 1000, ZoneOffset.ofTotalSeconds(offset).id))
}

/** The titles of the notifications the app has posted. */
fun postedTitles(ctx: Context): List<String> =
    shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

@RunWith(AndroidJUnit4::class)
class BioNotifierTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun morningSummaryOnlyWhenEnabledPermittedAfter0730AndOncePerDay() {
        // Only the recovery score is set; it appears in the titles as 81%.
        val overview = OverviewResponseDto(whoop = WhoopDto(recovery = RecoveryDto(score = 81)))
        val prefs = PrefsStore(app)
        val morning = "Сводка утра · Восстановление 81%"
        setLocalTime(LocalTime.NOON)
        // Noon is past 07:30 and the switch is on, so only the missing permission stops the post.
        BioNotifier.showMorningSummaryIfDue(app, overview)
        assertEquals("no permission", emptyList<String>(), postedTitles(app))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.notificationsEnabled = false
        BioNotifier.showMorningSummaryIfDue(app, overview)
        assertEquals("disabled", emptyList<String>(), postedTitles(app))

        prefs.notificationsEnabled = true
        // 10 s before 07:30 leaves room for the seconds the test itself takes.
        setLocalTime(LocalTime.of(7, 29, 50))
        BioNotifier.showMorningSummaryIfDue(app, overview)
        assertEquals("before 07:30", emptyList<String>(), postedTitles(app))

        // 5 s past 07:30, so the gate is open.
        setLocalTime(LocalTime.of(7, 30, 5))
        BioNotifier.showMorningSummaryIfDue(app, overview)
        assertEquals(listOf(morning), postedTitles(app))
        // The stamp is today's ISO date, which blocks a second summary today.
        assertEquals(LocalDate.now().toString(), prefs.lastMorningNotifDate)

        // cancelAll empties the shadow's list, so the next check sees only new posts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        BioNotifier.showMorningSummaryIfDue(app, overview)
        assertEquals("second time today", emptyList<String>(), postedTitles(app))

        // The test notification ignores the daily stamp and the switch.
        prefs.notificationsEnabled = false
        // true means the notification was posted.
        assertTrue(BioNotifier.showTestNotification(app, overview))
        assertEquals(listOf("Garo Bio · Восстановление 81%"), postedTitles(app))
    }
}
