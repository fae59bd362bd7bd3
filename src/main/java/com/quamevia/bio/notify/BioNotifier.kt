/*
 * Posts Android notifications that summarize a daily overview: the recovery score, sleep duration,
 * today's planned session and a calorie target. showMorningSummaryIfDue checks four things before
 * posting: the user's notification setting, the runtime permission, a once-per-day date kept in
 * PrefsStore, and an earliest time of 07:30. It records today's date only after posting.
 * showTestNotification checks only the permission. Both paths go through postOverviewNotification,
 * which makes sure the channel exists and adds a tap action that opens MainActivity.
 */
package com.quamevia.bio.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quamevia.bio.MainActivity
import com.quamevia.bio.R
import com.quamevia.bio.data.OverviewResponseDto
import com.quamevia.bio.data.PrefsStore
import java.time.LocalDate
import java.time.LocalTime

object BioNotifier {
    private const val CHANNEL_ID = "garo_bio_coach"
    /**
     * Each id also serves as the PendingIntent request code, so the morning and test notifications
     * keep separate tap intents and do not replace each other.
     */
    private const val NOTIF_ID_MORNING = 4101
    private const val NOTIF_ID_TEST = 4102

    fun ensureChannel(context: Context) {
        val mgr =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val existing = mgr.getNotificationChannel(CHANNEL_ID)
        // Returning early keeps this cheap, since it runs before every post.
        if (existing != null) return

        val ch = NotificationChannel(
            CHANNEL_ID,
            "Garo Bio · Утренняя сводка и тренер",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Утреннее восстановление, план тренировки и напоминание по весу"
        }
        mgr.createNotificationChannel(ch)
    }

    /**
     * Below API 33 posting needs no runtime grant, so this is true there.
     */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun showMorningSummaryIfDue(context: Context, overview: OverviewResponseDto) {
        val store = PrefsStore(context)
        if (!store.notificationsEnabled || !hasNotificationPermission(context)) return

        // This is an ISO yyyy-MM-dd string in the device's zone. Comparing it with the stored
        // value allows at most one morning summary per calendar day.
        val todayKey = LocalDate.now().toString()
        if (store.lastMorningNotifDate == todayKey) return

        // notify no earlier than 07:30
        val now = LocalTime.now()
        // Returning here stores no date, so a later call on the same day can still post.
        if (now.isBefore(LocalTime.of(7, 30))) return

        postOverviewNotification(
            context,
            overview,
            NOTIF_ID_MORNING,
            "Сводка утра · Восстановление ${overview.whoop.recovery.score}%",
        )
        // Every early return above leaves the date unset.
        store.lastMorningNotifDate = todayKey
    }

    fun showTestNotification(context: Context, overview: OverviewResponseDto): Boolean {
        // Returning false tells the caller the permission is missing. This path ignores the
        // notificationsEnabled setting and the daily limit.
        if (!hasNotificationPermission(context)) return false
        postOverviewNotification(
            context,
            overview,
            NOTIF_ID_TEST,
            "Garo Bio · Восстановление ${overview.whoop.recovery.score}%",
        )
        return true
    }

    private fun postOverviewNotification(
        context: Context,
        overview: OverviewResponseDto,
        notifId: Int,
        title: String,
    ) {
        ensureChannel(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT makes a reused request code pick up this new intent. Android 12 and
        // later require FLAG_IMMUTABLE.
        val pi = PendingIntent.getActivity(
            context,
            notifId,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val slp = overview.whoop.sleepCoach
        // For example, 455 minutes becomes "7ч 35м". Zero or a negative value shows "нет данных".
        val sleepText = if (slp.actualMin > 0) {
            "${slp.actualMin / 60}ч ${slp.actualMin % 60}м"
        } else {
            "нет данных"
        }

        val rc = overview.runcoach.todaySession
        val we = overview.weightEnergy
        val body =
            "Сон ${sleepText} · План: ${rc.title} (${rc.durationMin} мин) · " +
                "Цель ${we.fatLossTargetKcal} ккал"

        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        NotificationManagerCompat.from(context).notify(notifId, notif)
    }
}
