/*
 * Builds the app's root screen and keeps its shared state: theme, demo switch, selected tab,
 * server address, sync status and the latest overview fetched from the server. Stored values are
 * read once from PrefsStore into Compose state, and every change writes back to both. The header,
 * bottom bar and four tab screens all read one overview, `active`, which is either the fetched one
 * or built-in demo data. Refreshing always follows the same path: check Health Connect and
 * notification permissions, fetch the overview, then update the status text. This runs when either
 * trigger changes and when a screen asks for a reload.
 */
package com.quamevia.bio.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.ble.BleHrManager
import com.quamevia.bio.coach.VoiceCoach
import com.quamevia.bio.data.ApiClient
import com.quamevia.bio.data.OverviewResponseDto
import com.quamevia.bio.data.PrefsStore
import com.quamevia.bio.health.HealthConnectSync
import com.quamevia.bio.notify.BioNotifier
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Unknown rule codes are passed through unchanged, so a new server-side rule still shows its raw
 * code instead of an empty label.
 */
fun ruleLabelRu(rule: String): String = when (rule) {
    "WHOOP_RECOVERY_GATE" -> "Щадящий режим"
    "HEEL_PAIN_GATE" -> "Защита пятки"
    "ACWR_OVERLOAD_GATE" -> "Защита от перегруза"
    "HEEL_PAIN_ROLLBACK" -> "Откат по пятке"
    "NORMAL_PROGRESSION" -> "План в норме"
    else -> rule
}

/**
 * Unknown zones are passed through unchanged, just like unknown rule codes.
 */
fun acwrLabelRu(zone: String): String = when (zone) {
    "overload" -> "Риск перегруза"
    "caution" -> "Повышенная нагрузка"
    "sweet_spot" -> "Оптимальная зона"
    "undertrained" -> "Мало нагрузки"
    else -> zone
}

/**
 * Formats today's date in the Russian locale. The first letter is then capitalized, because the
 * weekday name comes out in lowercase and is shown as a heading.
 */
private fun russianDayTitle(): String {
    val ru = Locale.forLanguageTag("ru-RU")
    return LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM", ru))
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(ru) else it.toString() }
}

/**
 * Any value other than "light" or "oled", including an empty or unknown one, falls back to the
 * dark theme.
 */
private fun parseThemeMode(raw: String): BioThemeMode = when (raw) {
    "light" -> BioThemeMode.LIGHT
    "oled" -> BioThemeMode.OLED
    else -> BioThemeMode.DARK
}

@Composable
fun GaroBioApp(
    onRequestHcPermissions: () -> Unit,
    onRequestBlePermissions: () -> Unit,
    onRequestNotifPermission: () -> Unit,
    hcRefreshTrigger: Int,
    permRefreshTrigger: Int,
) {
    val ctx = LocalContext.current
    // The store, BLE manager and voice coach are created once per composition. The manager and
    // coach are released in the DisposableEffect below.
    val prefs = remember { PrefsStore(ctx) }
    val scope = rememberCoroutineScope()
    val ble = remember { BleHrManager(ctx) }
    val voice = remember { VoiceCoach(ctx) }
    val bleState by ble.state.collectAsState()
    // Read from prefs only once. After that, every change sets this state and writes the matching
    // string back, so the two stay in step.
    var themeMode by remember { mutableStateOf(parseThemeMode(prefs.themeMode)) }
    var notificationsEnabled by remember { mutableStateOf(prefs.notificationsEnabled) }
    var voiceMuted by remember { mutableStateOf(prefs.voiceCoachMuted) }
    var hasNotifPerm by remember { mutableStateOf(BioNotifier.hasNotificationPermission(ctx)) }
    var tab by remember { mutableIntStateOf(0) }
    // Not saved, so the app always starts with real data.
    var demoMode by remember { mutableStateOf(false) }
    // Holds an empty default until the first fetch succeeds. The header dot checks its `ok` flag.
    var overview by remember { mutableStateOf(OverviewResponseDto()) }
    var serverUrl by remember { mutableStateOf(prefs.serverUrl) }
    var status by remember { mutableStateOf(prefs.lastSyncStatus) }
    var summary by remember { mutableStateOf(prefs.lastSyncSummary) }
    var hcAvail by remember { mutableStateOf(HealthConnectSync.isAvailable(ctx)) }
    var hcAll by remember { mutableStateOf(false) }
    val demoOverview = remember { buildDemoOverview() }
    // All tab screens get this value, so turning on demo mode swaps the data without touching the
    // fetched overview.
    val active = if (demoMode) demoOverview else overview

    // Keyed on Unit, so it runs once: it applies the saved mute setting and, when this composable
    // leaves, disconnects BLE and shuts the voice coach down.
    DisposableEffect(Unit) {
        voice.setMuted(voiceMuted)
        onDispose {
            ble.disconnect()
            voice.shutdown()
        }
    }

    // Runs again whenever the host bumps either trigger, for example after a permission result.
    // The work is launched into the composition scope, so a later key change does not cancel a
    // fetch that is still running.
    LaunchedEffect(hcRefreshTrigger, permRefreshTrigger) {
        scope.launch {
            hcAvail = HealthConnectSync.isAvailable(ctx)
            hcAll = HealthConnectSync.hasAllPermissions(ctx)
            hasNotifPerm = BioNotifier.hasNotificationPermission(ctx)
            ApiClient.fetchOverview(prefs.serverUrl)
                .onSuccess {
                    overview = it
                    // The offline status is swapped for the synced label only after a failed
                    // fetch; any other stored sync status is kept.
                    if (status.startsWith("Нет связи")) status = "Синхр."
                }
                .onFailure { status = "Нет связи" }
        }
    }

    // The indices here must match the branches of the `when (tab)` below.
    val tabs = remember {
        listOf(
            BottomTabItem(0, "Сегодня", Icons.Default.Favorite),
            BottomTabItem(1, "Тренировки", Icons.AutoMirrored.Filled.DirectionsRun),
            BottomTabItem(2, "Прогресс", Icons.Default.EditNote),
            BottomTabItem(3, "Синк", Icons.Default.Sync),
        )
    }

    // Remembered, so the week number does not change while the screen stays composed across a week
    // boundary.
    val weekNum = remember { LocalDate.now().get(WeekFields.of(Locale.forLanguageTag("ru-RU")).weekOfWeekBasedYear()) }

    GaroBioTheme(themeMode) {
        val p = MaterialTheme.bioPalette
        Scaffold(
            bottomBar = {
                StudioBottomBar(tabs, tab) { tab = it }
            },
            containerColor = p.page,
        ) { inner ->
            Column(Modifier.fillMaxSize().padding(bottom = inner.calculateBottomPadding())) {
                Column(
                    Modifier.fillMaxWidth().background(p.window).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Garo Bio", color = p.textMuted, fontSize = 13.sp, fontFamily = plexSans)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            val lbl = when (themeMode) {
                                BioThemeMode.LIGHT -> "Светлая"
                                BioThemeMode.DARK -> "Тёмная"
                                BioThemeMode.OLED -> "OLED"
                            }
                            StudioCompactButton(lbl, false) {
                                // The button cycles light → OLED → dark → light. The strings saved
                                // below are the ones parseThemeMode reads back.
                                themeMode = when (themeMode) {
                                    BioThemeMode.LIGHT -> BioThemeMode.OLED
                                    BioThemeMode.DARK -> BioThemeMode.LIGHT
                                    BioThemeMode.OLED -> BioThemeMode.DARK
                                }
                                prefs.themeMode =
                                    when (themeMode) {
                                        BioThemeMode.LIGHT -> "light"
                                        BioThemeMode.DARK -> "dark"
                                        BioThemeMode.OLED -> "oled"
                                    }
                            }
                            StudioCompactButton(if (demoMode) "Демо: Вкл" else "Демо", demoMode) { demoMode = !demoMode }
                        }
                    }
                    Spacer(Modifier.size(4.dp))
                    Text(russianDayTitle(), color = p.textPrimary, style = MaterialTheme.typography.headlineLarge)
                    Spacer(Modifier.size(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Turns to the warning color only when demo mode is off and the last
                        // fetched overview is not ok.
                        Box(Modifier.size(6.dp).clip(CircleShape).background(if (demoMode || overview.ok) p.success else p.warning))
                        Text(
                            if (demoMode) {
                                "нед. $weekNum · превью 30 дней · vivo X300 Ultra"
                            } else {
                                "нед. $weekNum · ${active.whoop.recovery.score}% восст. · $status"
                            },
                            style = monoStyle(12.sp, FontWeight.Normal, p.textMuted),
                        )
                    }
                }
                HorizontalDivider(thickness = 1.dp, color = p.hairline)
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    when (tab) {
                        0 -> {
                            // The last two callbacks let the Today screen jump straight to the
                            // Workouts and Progress tabs.
                            TodayScreen(active, serverUrl, { reloadAll(scope, ctx, prefs, { hcAvail = it }, { hcAll = it }, { hasNotifPerm = it }, { overview = it }, { status }, { status = it }) }, { tab = 1 }, { tab = 2 })
                        }
                        1 -> {
                            WorkoutsScreen(
                                active,
                                ctx,
                                serverUrl,
                                bleState,
                                voice,
                                voiceMuted,
                                {
                                    // The state, the saved pref and the voice engine are all
                                    // updated together, so the toggle survives a restart and takes
                                    // effect at once.
                                    voiceMuted = !voiceMuted
                                    prefs.voiceCoachMuted = voiceMuted
                                    voice.setMuted(voiceMuted)
                                },
                                {
                                    // Scanning starts only if BLE permissions are already granted.
                                    // Otherwise the host is asked to request them, and the user
                                    // has to tap again.
                                    if (ble.hasBlePermissions()) ble.startScanAndConnect()
                                    else onRequestBlePermissions()
                                },
                                { ble.disconnect() },
                                { reloadAll(scope, ctx, prefs, { hcAvail = it }, { hcAll = it }, { hasNotifPerm = it }, { overview = it }, { status }, { status = it }) },
                            )
                        }
                        2 -> ProgressScreen(active, serverUrl) { reloadAll(scope, ctx, prefs, { hcAvail = it }, { hcAll = it }, { hasNotifPerm = it }, { overview = it }, { status }, { status = it }) }
                        3 -> SyncScreen(
                            ctx,
                            themeMode,
                            { themeMode = it; prefs.themeMode = when (it) { BioThemeMode.LIGHT -> "light"; BioThemeMode.DARK -> "dark"; BioThemeMode.OLED -> "oled" } },
                            notificationsEnabled,
                            hasNotifPerm,
                            { notificationsEnabled = it; prefs.notificationsEnabled = it; if (it && !hasNotifPerm) onRequestNotifPermission() },
                            onRequestNotifPermission,
                            { if (!BioNotifier.showTestNotification(ctx, active)) onRequestNotifPermission() },
                            serverUrl,
                            { serverUrl = it; prefs.serverUrl = it },
                            hcAvail,
                            hcAll,
                            status,
                            summary,
                            active,
                            onRequestHcPermissions,
                            {
                                scope.launch {
                                    // Sync Health Connect data, then show the stored result and refresh the overview
                                    HealthConnectSync.syncNow(ctx)
                                    // Read only after syncNow returns, so the values shown come
                                    // from the sync that just finished.
                                    status = prefs.lastSyncStatus
                                    summary = prefs.lastSyncSummary
                                    // reloadAll starts its own coroutine, so this block ends
                                    // without waiting for the overview fetch.
                                    reloadAll(scope, ctx, prefs, { hcAvail = it }, { hcAll = it }, { hasNotifPerm = it }, { overview = it }, { status }, { status = it })
                                }
                            },
                        )
                    }
                    Spacer(Modifier.size(8.dp))
                }
            }
        }
    }
}

/**
 * Does the same work as the LaunchedEffect in GaroBioApp, but gets state through getters and
 * setters so it can run outside a composable. `getStatus` is a function, so the status is read
 * when the fetch succeeds, not when the reload starts.
 */
internal fun reloadAll(
    scope: CoroutineScope,
    ctx: Context,
    prefs: PrefsStore,
    setHc: (Boolean) -> Unit,
    setAll: (Boolean) -> Unit,
    setNotif: (Boolean) -> Unit,
    setOverview: (OverviewResponseDto) -> Unit,
    getStatus: () -> String,
    setStatus: (String) -> Unit,
) {
    // Returns at once. The work belongs to the given scope and stops if that scope is cancelled,
    // for example when the calling composition leaves.
    scope.launch {
        setHc(HealthConnectSync.isAvailable(ctx))
        setAll(HealthConnectSync.hasAllPermissions(ctx))
        setNotif(BioNotifier.hasNotificationPermission(ctx))
        // The address is read from prefs at this point, so a URL saved just before the call is
        // used.
        ApiClient.fetchOverview(prefs.serverUrl)
            .onSuccess {
                setOverview(it)
                // Only the offline status is replaced on success, so a stored sync summary status
                // is kept.
                if (getStatus().startsWith("Нет связи")) setStatus("Синхр.")
            }
            .onFailure { setStatus("Нет связи") }
    }
}
