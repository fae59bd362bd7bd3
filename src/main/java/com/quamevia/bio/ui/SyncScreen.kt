/*
 * Renders the settings-and-sync screen as four stacked section cards: appearance and notification
 * controls, a status row for each sync channel, Health Connect permission and background-run
 * controls, and the server address with a manual sync button. It keeps no state of its own. Every
 * value arrives as a parameter and every user action leaves through a callback, so the caller owns
 * theme, toggle, URL and sync state and must recompose with new values. Per-channel status is read
 * from overview.syncStatus and passed to the private ChannelRow, which maps a status string to a
 * color and a label.
 */
package com.quamevia.bio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.OverviewResponseDto
import com.quamevia.bio.data.SyncStatusDto

/**
 * The cards are emitted with no wrapping Column, so the layout the caller places this in decides
 * how they stack and scroll.
 */
@Composable
fun SyncScreen(
    context: Context,
    themeMode: BioThemeMode,
    onSelectTheme: (BioThemeMode) -> Unit,
    notificationsEnabled: Boolean,
    hasNotifPermission: Boolean,
    onToggleNotifications: (Boolean) -> Unit,
    onRequestNotifPermission: () -> Unit,
    onTestNotification: () -> Unit,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    hcAvailable: Boolean,
    hcPermGranted: Boolean,
    statusText: String,
    syncSummary: String,
    overview: OverviewResponseDto,
    onRequestHcPermissions: () -> Unit,
    onManualSync: () -> Unit,
) {
    val p = MaterialTheme.bioPalette
    // find returns the first entry whose channel matches, or null when the overview has none.
    // Later duplicates are ignored, and a null falls through to the defaults given to ChannelRow
    // below.
    val cloudChannel: SyncStatusDto? = overview.syncStatus.find { it.channel == "zepp_cloud" }
    val hcChannel: SyncStatusDto? = overview.syncStatus.find { it.channel == "health_connect" }

    StudioSectionCard(title = "Оформление и уведомления", subtitle = "Calendar Hub стиль") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Each pair maps a theme mode to its button label. The button whose mode equals
            // themeMode is drawn filled with the accent color and the others outlined, so exactly
            // one looks selected as long as themeMode is one of these three values.
            listOf(
                BioThemeMode.LIGHT to "Светлая",
                BioThemeMode.DARK to "Тёмная",
                BioThemeMode.OLED to "OLED",
            ).forEach { (mode, label) ->
                val selected = themeMode == mode
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = if (selected) p.accentFill else p.input,
                    border = BorderStroke(1.dp, if (selected) p.accentFill else p.strongOutline),
                    modifier = Modifier.weight(1f).clickable { onSelectTheme(mode) },
                ) {
                    Box(Modifier.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                        Text(
                            label,
                            fontSize = 13.sp,
                            fontFamily = plexSans,
                            color = if (selected) p.onAccent else p.textSecondary,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = p.hairline, thickness = 1.dp)
        Spacer(Modifier.height(10.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    "Утренняя сводка в шторке",
                    color = p.textPrimary,
                    fontSize = 13.sp,
                    fontFamily = plexSans,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    "После 07:30 показывает восстановление, сон и план дня.",
                    color = p.textMuted,
                    fontSize = 12.sp,
                    fontFamily = plexSans,
                )
            }
            // The switch is controlled. It shows notificationsEnabled and only forwards the
            // requested value, so it does not flip unless the caller updates that parameter.
            Switch(checked = notificationsEnabled, onCheckedChange = onToggleNotifications)
        }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only one button is shown. Without notification permission, the request button
            // replaces the test button, so a test notification can only be triggered once
            // permission is held.
            if (!hasNotifPermission) {
                StudioPrimaryButton("Разрешить уведомления", onRequestNotifPermission, Modifier.weight(1f))
            } else {
                StudioSecondaryButton("Тест уведомления", onTestNotification, Modifier.weight(1f))
            }
        }
    }

    StudioSectionCard(title = "Как синк работает вне дома", subtitle = "ThinkPad + vivo X300 Ultra") {
        // When there is no "zepp_cloud" entry, the row shows "unconfigured" with 0 records and no
        // error line.
        ChannelRow(
            title = "1. Zepp Cloud 24/7 (основной вне квартиры)",
            desc = "Когда ты уходишь из дома, часы кидают данные в телефон по Bluetooth, а ThinkPad сам забирает минутный пульс, стресс, SpO2, PAI, фазы сна и тренировки через интернет.",
            status = cloudChannel?.last_status ?: "unconfigured",
            records = cloudChannel?.records_count ?: 0,
            error = cloudChannel?.last_error,
        )
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = p.hairline, thickness = 1.dp)
        Spacer(Modifier.height(10.dp))
        // The server-reported status takes priority here. Only when the overview has no
        // "health_connect" entry is the status inferred locally from hcPermGranted. For example,
        // no entry with permission granted gives "ok" and a success-colored label showing (0)
        // records.
        ChannelRow(
            title = "2. Напрямую с телефона (Health Connect)",
            desc = "Работает по 4G/5G и Wi-Fi напрямую на твой ThinkPad через https://watch.example без сторонних облаков.",
            status = hcChannel?.last_status ?: if (hcPermGranted) "ok" else "unconfigured",
            records = hcChannel?.records_count ?: 0,
            error = hcChannel?.last_error,
        )
    }

    StudioSectionCard(title = "Права на vivo X300 Ultra (OriginOS)") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dot reflects only hcPermGranted, so it stays the warning color both when Health
            // Connect is unavailable and when permissions are still pending.
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (hcPermGranted) p.success else p.warning),
            )
            Text(
                when {
                    !hcAvailable -> "Health Connect не установлен"
                    hcPermGranted -> "Все права Health Connect выданы (включая фон и вес)"
                    else -> "Нужно выдать права Health Connect"
                },
                color = if (hcPermGranted) p.success else p.warning,
                fontSize = 13.sp,
                fontFamily = plexSans,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Both labels use the same callback. Once permissions are granted, only the wording
        // changes to a check.
        StudioPrimaryButton(
            text = if (hcPermGranted) "Проверить права Health Connect" else "Выдать права Health Connect",
            onClick = onRequestHcPermissions,
        )
        Spacer(Modifier.height(8.dp))
        StudioSecondaryButton(
            text = "Разрешить фон в OriginOS (без ограничений)",
            onClick = {
                // Asks the system to exempt this app from battery optimizations
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:${context.packageName}")
                context.startActivity(intent)
            },
        )
    }

    StudioSectionCard(title = "Сервер ThinkPad", subtitle = statusText) {
        // Every keystroke goes straight to onServerUrlChange, and the field displays serverUrl, so
        // the caller must store the text and pass it back or typing is lost. Nothing here
        // validates the address.
        OutlinedTextField(
            value = serverUrl,
            onValueChange = onServerUrlChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Сервер") },
            singleLine = true,
            colors = studioFieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        StudioPrimaryButton(text = "Синхронизировать сейчас", onClick = onManualSync)
        Spacer(Modifier.height(8.dp))
        // statusText appears both as this card's subtitle and in this line, where it is joined
        // with syncSummary by a middle dot.
        Text(
            "Последний ответ: $statusText · $syncSummary",
            style = monoStyle(12.sp, FontWeight.Normal, p.textMuted),
        )
    }
}

/**
 * Draws one sync channel: the title with a colored status indicator on the right, the description
 * below it, and an optional error line.
 */
@Composable
private fun ChannelRow(title: String, desc: String, status: String, records: Int, error: String?) {
    val p = MaterialTheme.bioPalette
    // Only "ok" and "unconfigured" are recognized. Any other string, including unexpected server
    // values, gets the danger color and the error label. Both when blocks list the same three
    // cases, so the dot color and the label always agree.
    val dot = when (status) {
        "ok" -> p.success
        "unconfigured" -> p.warning
        else -> p.danger
    }
    // The record count appears only in the "ok" label. For example, status "ok" with records 120
    // gives "работает (120)", while the other statuses hide the count.
    val statusRu = when (status) {
        "ok" -> "работает ($records)"
        "unconfigured" -> "ожидает токена"
        else -> "ошибка"
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the remaining width and wrap, which keeps the status
            // indicator pinned to the right edge.
            Text(
                title,
                color = p.textPrimary,
                fontSize = 13.sp,
                fontFamily = plexSans,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(dot))
                Text(statusRu, style = monoStyle(12.sp, FontWeight.Medium, dot))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(desc, color = p.textSecondary, fontSize = 12.sp, fontFamily = plexSans)
        // Null, empty and whitespace-only errors are all skipped, so the spacer and the
        // warning-colored text appear only for a real message. A present error is shown whatever
        // the status, even "ok".
        if (!error.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(error, color = p.warning, fontSize = 12.sp, fontFamily = plexSans)
        }
    }
}
