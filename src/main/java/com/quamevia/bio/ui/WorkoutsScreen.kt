/*
 * Runs the workout screen. It lets the user pick one of four modes, run a timed session guided by
 * heart rate, log a strength exercise and browse recent workouts from the overview. The chosen
 * mode decides both the step list and the title. The start button seeds the step cursor, the
 * countdown and the start instant, and setting running to true launches a one-second timer effect.
 * That effect ticks the countdown, feeds live BLE heart rate to the voice coach, moves through the
 * steps and saves when the last step ends. Saves run in the remembered coroutine scope and report
 * back through a callback that fills msg, which shows as a banner.
 */
package com.quamevia.bio.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.ble.BleHrState
import com.quamevia.bio.coach.VoiceCoach
import com.quamevia.bio.data.CoachStepDto
import com.quamevia.bio.data.OverviewResponseDto
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WorkoutsScreen(
    overview: OverviewResponseDto,
    context: Context,
    serverUrl: String,
    bleState: BleHrState,
    voiceCoach: VoiceCoach,
    voiceMuted: Boolean,
    onToggleVoiceMute: () -> Unit,
    onConnectBle: () -> Unit,
    onDisconnectBle: () -> Unit,
    onReload: () -> Unit,
) {
    val p = MaterialTheme.bioPalette
    // rc supplies today's run session, the Rathleff exercise, the week number, the active rule and
    // the rationale text used by the cards below.
    val rc = overview.runcoach
    val scope = rememberCoroutineScope()

    // mode is the index into the labels list in the mode card. 0 uses today's run steps from the
    // overview, 1 uses the fixed walk steps, 2 shows the strength form and has no steps, and 3
    // builds a single Rathleff step. All of this state lives in remember, so it resets whenever
    // the screen leaves composition.
    var mode by remember { mutableIntStateOf(0) }
    // running gates both the timer effect and the live countdown view. stepIdx and remainSec form
    // the cursor into activeSteps. totalElapsedSec counts every ticked second across all steps and
    // is the duration that gets saved.
    var running by remember { mutableStateOf(false) }
    var stepIdx by remember { mutableIntStateOf(0) }
    var remainSec by remember { mutableIntStateOf(0) }
    var startedAtIso by remember { mutableStateOf("") }
    var totalElapsedSec by remember { mutableIntStateOf(0) }

    // The strength fields keep the raw text the user types, starting from these defaults. They are
    // passed on as strings, with no parsing or checking in this function.
    var strengthEx by remember { mutableStateOf("Приседания") }
    var strengthSets by remember { mutableStateOf("3") }
    var strengthReps by remember { mutableStateOf("12") }
    var strengthLoad by remember { mutableStateOf("40") }
    var msg by remember { mutableStateOf("") }

    // remember keeps one instance of this fixed plan. Its three durations add up to 300 + 1500 +
    // 300 = 2100 seconds, which is the 35 minutes named in this mode's title.
    val walkZ2Steps =
        remember {
            listOf(
                CoachStepDto("Разминка (спокойно)", 300, 100, 118),
                CoachStepDto("Быстрая ходьба Z2 (жиросжигание)", 1500, 118, 138),
                CoachStepDto("Заминка", 300, 95, 115),
            )
        }

    // activeSteps is recomputed on every recomposition from the current mode. Mode 2 yields an
    // empty list, so the start button does nothing and the timer loop has no steps to walk.
    val activeSteps =
        when (mode) {
            0 -> rc.todaySession.steps
            1 -> walkZ2Steps
            3 ->
                listOf(
                    CoachStepDto(
                        "${rc.rathleff.title} (${rc.rathleff.sets}×${rc.rathleff.reps})",
                        480,
                        90,
                        125,
                    ),
                )
            else -> emptyList()
        }

    // Modes 0, 1 and 3 are matched explicitly, so the else branch only covers strength mode. This
    // title is also what saveWorkout receives when a session ends.
    val activeTitle =
        when (mode) {
            0 -> rc.todaySession.title
            1 -> "Ходьба Z2 (жиросжигание 35м)"
            3 -> rc.rathleff.title
            else -> "Силовая тренировка"
        }

    // Gets the vibrator through VibratorManager's default vibrator on Android 12 (API level S) and
    // later, and through the older VIBRATOR_SERVICE before that. It then fires one pulse at the
    // device's default amplitude. The timer calls it with 350 ms when a step ends, and the start
    // button calls it with 160 ms.
    fun buzz(ms: Long) {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    // The timer loop outlives recompositions, so it reads the pulse through this updated state.
    val liveBle by rememberUpdatedState(bleState)
    // One-second session timer: counts down the current step, checks live HR, advances steps and saves at the end.
    LaunchedEffect(running, stepIdx, mode) {
        // The effect is keyed on running, stepIdx and mode. Any change to these cancels the loop
        // at its next delay and launches a fresh one. That is how stopping, finishing and
        // advancing a step reach the timer. The launch at a session's start announces its first
        // step; the loop announces the steps after it.
        if (!running) return@LaunchedEffect
        if (totalElapsedSec == 0) activeSteps.getOrNull(stepIdx)?.let { voiceCoach.announceStep(it) }
        while (running && stepIdx < activeSteps.size) {
            // The countdown reloads only when it has run out. A relaunch caused by a step change
            // therefore keeps the remainSec the switch already set. For example, the switch sets
            // 1500 for the walk's second step, and the relaunch sees 1500 > 0 and leaves it as is.
            if (remainSec <= 0) remainSec = activeSteps[stepIdx].sec
            delay(1000)
            // Both counters change only after a full second has passed. A 300-second step
            // therefore takes 300 ticks and adds 300 to totalElapsedSec.
            remainSec -= 1
            totalElapsedSec += 1
            // The live bpm is checked against the current step's window on every tick. A null bpm,
            // when no strap is connected, is passed through unchanged.
            activeSteps.getOrNull(stepIdx)?.let { st ->
                voiceCoach.evaluateLiveHr(liveBle.bpm, st.hrMin, st.hrMax)
            }
            // When the countdown reaches zero, the phone buzzes and the timer either moves to the
            // next step or finishes. Moving on changes stepIdx, which relaunches this effect.
            if (remainSec <= 0) {
                buzz(350)
                if (stepIdx + 1 < activeSteps.size) {
                    stepIdx += 1
                    remainSec = activeSteps[stepIdx].sec
                    voiceCoach.announceStep(activeSteps[stepIdx])
                } else {
                    // Clearing running ends the loop, because the while condition reads the
                    // current value.
                    running = false
                    voiceCoach.speak("Тренировка завершена. Отличная работа.")
                    // elapsed is captured before the save is launched. The save runs in the
                    // screen's scope rather than inside this effect. Setting running to false
                    // changes the effect key and would cancel any child coroutine of the effect.
                    // Unlike a manual finish, this path does not raise a zero elapsed time to 1.
                    val elapsed = totalElapsedSec.toLong()
                    scope.launch {
                        saveWorkout(
                            serverUrl,
                            activeTitle,
                            elapsed,
                            onReload,
                            startedAtIso,
                            mode,
                        ) { msg = it }
                    }
                }
            }
        }
    }

    // The BLE card shows the live pulse, optional RMSSD and the connection status, next to the
    // connect and voice controls.
    StudioSectionCard(
        title = "Живой пульс (BLE) и голосовой тренер",
        subtitle = if (bleState.isConnected) "подключено" else "ожидание",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The status dot is the success colour when connected, the warning colour
                    // while scanning and the muted colour otherwise. Connected wins if both flags
                    // are set.
                    Box(
                        modifier =
                            Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        bleState.isConnected -> p.success
                                        bleState.isScanning -> p.warning
                                        else -> p.textMuted
                                    },
                                ),
                    )
                    // A null bpm shows a dash in place of the number.
                    Text(
                        text = bleState.bpm?.let { "$it уд/м" } ?: "— уд/м",
                        style = monoStyle(26.sp, FontWeight.Medium, p.textPrimary),
                    )
                    // The RMSSD text appears only when the BLE state carries a value.
                    bleState.rmssdMs?.let {
                        Text("RMSSD $it мс", style = monoStyle(12.sp, FontWeight.Normal, p.success))
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(bleState.status, color = p.textSecondary, fontSize = 12.sp, fontFamily = PlexSans)
                Text(
                    "На часах: Настройки → Трансляция пульса (GATT 0x180D).",
                    color = p.textMuted,
                    fontSize = 12.sp,
                    fontFamily = PlexSans,
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The connect button appears only when the app is neither connected nor scanning.
            // During a scan the user is offered disconnect instead.
            if (!bleState.isConnected && !bleState.isScanning) {
                StudioPrimaryButton("Подключить пульс (BLE)", onConnectBle, modifier = Modifier.weight(1f))
            } else {
                StudioSecondaryButton("Отключить BLE", onDisconnectBle, modifier = Modifier.weight(1f))
            }
            // The voice toggle's label follows voiceMuted. Its weight is 0.75 against the BLE
            // button's 1, so it takes the smaller share of the row.
            StudioSecondaryButton(
                if (voiceMuted) "Голос: Выкл" else "Голос: Вкл",
                onToggleVoiceMute,
                modifier = Modifier.weight(0.75f),
            )
        }
    }

    StudioSectionCard(
        title = "Режим тренировки",
        subtitle = "нед. ${rc.weekNumber}/22",
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val labels = listOf("Бег (RunCoach)", "Ходьба Z2", "Силовая", "Стопа · Ратлефф")
            // Each chip's index is the mode value it selects, so this label order must stay in
            // step with the mode numbers used throughout the function.
            labels.forEachIndexed { idx, label ->
                val selected = mode == idx
                Surface(
                    modifier =
                        Modifier.clickable {
                            // Mode changes are ignored while a session is running. This keeps the
                            // step list and title under a live timer from switching.
                            if (!running) mode = idx
                        },
                    shape = RoundedCornerShape(4.dp),
                    color = if (selected) p.accentFill else p.input,
                    border = BorderStroke(1.dp, if (selected) p.accentFill else p.strongOutline),
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
                        color = if (selected) p.onAccent else p.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = PlexSans,
                    )
                }
            }
        }
    }

    // Strength mode replaces the step card with a free-form entry card.
    if (mode == 2) {
        StudioSectionCard(
            title = "Силовая сессия",
            subtitle = "+мышечная нагрузка",
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a chip stores its exact label in strengthEx. That label is the exercise
                // name that saveStrength receives.
                listOf(
                    "Приседания",
                    "Жим / отжимания",
                    "Тяга / подтягивания",
                    "Выпады",
                    "Планка",
                ).forEach { ex ->
                    val sel = strengthEx == ex
                    Surface(
                        modifier = Modifier.clickable { strengthEx = ex },
                        shape = RoundedCornerShape(4.dp),
                        color = if (sel) p.successWash else p.input,
                        border = BorderStroke(1.dp, if (sel) p.success else p.strongOutline),
                    ) {
                        Text(
                            ex,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                            color = p.textPrimary,
                            fontSize = 13.sp,
                            fontFamily = PlexSans,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(strengthSets, { strengthSets = it }, label = { Text("Подх.") }, modifier = Modifier.weight(1f), singleLine = true, colors = studioFieldColors())
                OutlinedTextField(strengthReps, { strengthReps = it }, label = { Text("Повт.") }, modifier = Modifier.weight(1f), singleLine = true, colors = studioFieldColors())
                OutlinedTextField(strengthLoad, { strengthLoad = it }, label = { Text("кг") }, modifier = Modifier.weight(1f), singleLine = true, colors = studioFieldColors())
            }
            Spacer(modifier = Modifier.height(10.dp))
            // saveStrength gets the current text values, and its callback writes into msg. The
            // fields are not cleared after saving.
            StudioPrimaryButton("Записать упражнение", {
                scope.launch {
                    saveStrength(
                        serverUrl,
                        strengthEx,
                        strengthSets,
                        strengthReps,
                        strengthLoad,
                        onReload,
                    ) { msg = it }
                }
            })
        }
    } else {
        // Mode 0 shows the label for the overview's active rule. The else branch here only covers
        // mode 3, because mode 2 took the other branch.
        val subtitle =
            when {
                mode == 0 -> ruleLabelRu(rc.activeRule)
                mode == 1 -> "жиросжигание Z2"
                else -> "сухожилия"
            }
        StudioSectionCard(
            title = activeTitle,
            subtitle = subtitle,
        ) {
            // The rationale paragraph appears only in run mode and only when it has non-blank
            // text.
            if (mode == 0 && rc.rationale.isNotBlank()) {
                Text(
                    rc.rationale,
                    color = p.textSecondary,
                    fontSize = 13.sp,
                    fontFamily = PlexSans,
                    lineHeight = 18.sp,
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            // While a session runs, the card shows a ring countdown. Otherwise it shows the step
            // list and the start button.
            if (running && activeSteps.isNotEmpty()) {
                val cur = activeSteps.getOrNull(stepIdx)
                // The step duration is raised to at least 1 so the division never divides by zero.
                // For example, a 300-second step with 120 seconds left gives 1 − 120/300 = 0.6,
                // which draws a 216° sweep.
                val stepDuration = (cur?.sec ?: 1).coerceAtLeast(1)
                val progress = (1f - (remainSec.toFloat() / stepDuration)).coerceIn(0f, 1f)
                val arcColor = if (mode == 1) p.work else p.accentFill
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(modifier = Modifier.size(204.dp), contentAlignment = Alignment.Center) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val stroke = 12.dp.toPx()
                            drawArc(
                                color = p.track,
                                startAngle = -90f,
                                sweepAngle = 360f,
                                useCenter = false,
                                style = Stroke(width = stroke, cap = StrokeCap.Round),
                            )
                            // The arc starts at −90°, the top of the circle. Its sweep is at least
                            // 3°, so a small cap shows even at the very start of a step.
                            drawArc(
                                color = arcColor,
                                startAngle = -90f,
                                sweepAngle = (360f * progress).coerceAtLeast(3f),
                                useCenter = false,
                                style = Stroke(width = stroke, cap = StrokeCap.Round),
                            )
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "ЭТАП ${stepIdx + 1} / ${activeSteps.size}",
                                style = monoStyle(12.sp, FontWeight.Normal, p.textMuted),
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // remainSec is split into whole minutes and seconds, with the seconds
                            // zero-padded using Locale.US digits. For example, 125 becomes "2:05".
                            val mm = remainSec / 60
                            val ss = remainSec % 60
                            Text(
                                "$mm:${String.format(Locale.US, "%02d", ss)}",
                                style = monoStyle(44.sp, FontWeight.Medium, p.textPrimary),
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // With a live bpm, the line shows the pulse and the target window.
                            // Without one, it shows only the target window.
                            Text(
                                text =
                                    bleState.bpm?.let {
                                        "Пульс $it · цель ${cur?.hrMin}–${cur?.hrMax}"
                                    } ?: "Цель ${cur?.hrMin}–${cur?.hrMax} уд/м",
                                style = monoStyle(13.sp, FontWeight.Medium, arcColor),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = cur?.name.orEmpty(),
                        color = p.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = PlexSans,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    StudioPrimaryButton(
                        "Завершить и сохранить",
                        {
                            // A manual finish clears running, which stops the timer effect. It
                            // then saves through the same saveWorkout path as an automatic finish.
                            running = false
                            voiceCoach.speak("Сессия сохранена.")
                            // The elapsed time is raised to at least 1 second, so a session
                            // stopped at once still records a duration of 1.
                            val elapsed = totalElapsedSec.toLong().coerceAtLeast(1L)
                            scope.launch {
                                saveWorkout(serverUrl, activeTitle, elapsed, onReload, startedAtIso, mode) { msg = it }
                            }
                        },
                        containerColor = p.danger,
                        contentColor = p.onAccent,
                    )
                }
            } else {
                // When idle, the card lists every planned step with its duration and heart-rate
                // window.
                activeSteps.forEachIndexed { idx, step ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The dot is the success colour when the step's hrMax is 135 or more,
                            // and the work colour otherwise.
                            Box(
                                modifier =
                                    Modifier
                                        .size(6.dp)
                                        .background(
                                            if (step.hrMax >= 135) p.success else p.work,
                                            CircleShape,
                                        ),
                            )
                            Text(step.name, color = p.textPrimary, fontSize = 13.sp, fontFamily = PlexSans)
                        }
                        // Minutes come from integer division. For example, 1500 shows as 25м, 90
                        // as 1м, and any step under 60 seconds as 0м.
                        Text(
                            "${step.sec / 60}м · ${step.hrMin}–${step.hrMax}",
                            style = monoStyle(12.sp, FontWeight.Medium, p.textSecondary),
                        )
                    }
                    // Dividers go only between rows, never after the last one.
                    if (idx < activeSteps.lastIndex) {
                        HorizontalDivider(thickness = 1.dp, color = p.hairline)
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                StudioPrimaryButton("Старт тренировки", {
                    // Start does nothing for an empty step list. Otherwise it resets the cursor
                    // and counters and records the start as an ISO-8601 instant string from
                    // Instant.toString. Only then does it set running, which launches the timer
                    // effect once the new state composes.
                    if (activeSteps.isNotEmpty()) {
                        stepIdx = 0
                        remainSec = activeSteps[0].sec
                        totalElapsedSec = 0
                        startedAtIso = Instant.now().toString()
                        running = true
                        buzz(160)
                    }
                })
            }
        }
    }

    // The banner shows the latest message passed back by a save. Nothing in this function clears
    // it, so it stays until the next save replaces it.
    if (msg.isNotEmpty()) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(p.successWash)
                    .padding(10.dp),
        ) {
            Text(msg, color = p.success, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = PlexSans)
        }
    }

    // The card is shown only when the overview has workouts. Its subtitle counts all of them, even
    // though only some rows are listed.
    if (overview.workouts.isNotEmpty()) {
        StudioSectionCard(
            title = "Недавние тренировки",
            subtitle = "${overview.workouts.size} запис.",
        ) {
            // Only the first six workouts in the overview's order are listed.
            overview.workouts.take(6).forEachIndexed { idx, w ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank title falls back to the workout type.
                        Text(w.title.ifBlank { w.type }, color = p.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = PlexSans)
                        // Only the first ten characters of started_at are shown.
                        Text(w.started_at.take(10), style = monoStyle(12.sp, FontWeight.Normal, p.textMuted))
                    }
                    Text(
                        buildString {
                            // Duration is shown in whole minutes. Distance is added only when it
                            // is present and positive, converted from metres to two-decimal
                            // kilometres (5230 becomes 5.23 км). The average heart rate is added
                            // only when present.
                            append("${w.duration_sec / 60}м")
                            w.distance_m?.takeIf { it > 0 }?.let { d ->
                                append(" · ${String.format(Locale.US, "%.2f", d / 1000.0)} км")
                            }
                            w.avg_hr?.let { append(" · $it уд/м") }
                        },
                        style = monoStyle(12.sp, FontWeight.Normal, p.textSecondary),
                    )
                }
                // The six-item slice is taken again here to find the last shown index. This leaves
                // no divider under the final row.
                if (idx < overview.workouts.take(6).lastIndex) {
                    HorizontalDivider(thickness = 1.dp, color = p.hairline)
                }
            }
        }
    }
}
