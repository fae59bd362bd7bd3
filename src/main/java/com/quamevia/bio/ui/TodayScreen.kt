/*
 * Builds the daily dashboard from one OverviewResponseDto. It shows a week strip and a hero dial,
 * followed by section cards for key markers, quick habits, the RunCoach plan, weight and energy,
 * health vitals and biological age. The values are read from the DTO's whoop, weightEnergy and
 * runcoach parts on each recomposition, with fallbacks where a field may be absent. The screen's
 * only local state is the pillar chosen on the dial and the tag set last posted for today's
 * journal entry. A habit tap toggles one tag in that set and launches postJournalAndReload in the
 * screen's coroutine scope. The check marks themselves change only when a new overview arrives.
 */
package com.quamevia.bio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quamevia.bio.data.OverviewResponseDto

import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The habit tiles and the journal tags they toggle use these same strings, so a habit counts as
 * done only when a tag matches it character for character. The four entries are laid out as two
 * rows of two.
 */
private val QUICK_HABITS = listOf("Магний", "Ходьба Z2", "Бег", "Силовая")

/**
 * Emits its header and cards one after another without its own container, so the caller's layout
 * decides how they stack and scroll. serverUrl and onReload are only handed on to
 * postJournalAndReload.
 */
@Composable
fun TodayScreen(
    overview: OverviewResponseDto,
    serverUrl: String,
    onReload: () -> Unit,
    onStartWorkout: () -> Unit,
    onOpenProgress: () -> Unit,
) {
    val m = MaterialTheme.bioPalette
    val scope = rememberCoroutineScope()
    // Index of the pillar highlighted on the hero dial. It starts at 0 and is kept across
    // recompositions by remember.
    var selectedPillar by remember { mutableIntStateOf(0) }

    val whoop = overview.whoop
    val weightEnergy = overview.weightEnergy
    val runCoach = overview.runcoach
    // LocalDate.now uses the device's default time zone and toString gives the ISO yyyy-MM-dd
    // form, so the lookup below matches only entry dates written in that same form.
    val todayDate = LocalDate.now().toString()
    // find returns the first entry for today or null. With no entry the tag set is empty, every
    // habit shows unchecked and the habit caption reads 0.
    val todayEntry = whoop.journal.find { it.entry_date == todayDate }
    val todayTags = todayEntry?.tags?.toSet() ?: emptySet()
    // The set last posted: a tap before the reload builds on it, and a new overview replaces it.
    var postedTags by remember(todayTags) { mutableStateOf(todayTags) }

    CalendarWeekStrip()
    StudioHeroDial(
        selectedPillar = selectedPillar,
        onSelectPillar = { selectedPillar = it },
        recovery = whoop.recovery,
        strain = whoop.strain,
        sleepCoach = whoop.sleepCoach,
    )

    // The caption names ln(RMSSD) only when hrvSource is exactly "rmssd". Any other value,
    // including null, shows the heart-rate-and-sleep caption.
    StudioSectionCard(
        title = "Ключевые маркеры",
        caption = if (whoop.recovery.hrvSource == "rmssd") "ln(RMSSD)" else "пульс и сон",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null estimated RHR shows an em dash, so the cell never renders empty.
            MetricStripCell("RHR", whoop.recovery.rhrEstimated?.toString() ?: "—", "уд/м", Modifier.weight(1f))
            VerticalDivider(modifier = Modifier.height(34.dp), color = m.hairline)
            // Label, value and unit all test hrvRmssd, so measured RMSSD wins over the proxy. For
            // example, 42.7 is truncated by toInt to 42 with unit мс. A null RMSSD shows the proxy
            // with unit ед, or a dash when both are missing.
            MetricStripCell(
                label = if (whoop.recovery.hrvRmssd != null) "HRV" else "HRV-пр.",
                value = (whoop.recovery.hrvRmssd?.toInt() ?: whoop.recovery.hrvProxy ?: "—").toString(),
                unit = if (whoop.recovery.hrvRmssd != null) "мс" else "ед",
                modifier = Modifier.weight(1f),
            )
            VerticalDivider(modifier = Modifier.height(34.dp), color = m.hairline)
            // Locale.US forces a dot as the decimal separator on any device. Formatter rounds
            // half-up, so a current stress of 1.25 prints as 1.3, shown against the fixed 3.0
            // scale.
            MetricStripCell("Стресс", String.format(Locale.US, "%.1f", whoop.stressMonitor.current), "/ 3.0", Modifier.weight(1f))
            VerticalDivider(modifier = Modifier.height(34.dp), color = m.hairline)
            MetricStripCell("Отбой", whoop.sleepCoach.recommendedBedtime, "пик", Modifier.weight(1f))
        }
    }

    // Only the four quick habits are counted; other tags in today's entry are ignored, so the
    // caption runs from 0 to 4.
    val completed = QUICK_HABITS.count { it in todayTags }
    StudioSectionCard(
        title = "Привычки дня",
        caption = "$completed из ${QUICK_HABITS.size}",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) yields rows of two tiles, each weighted 1f so they split the row width
            // equally.
            QUICK_HABITS.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { habit ->
                        val checked = habit in todayTags
                        // checked reflects the server's tags, while the toggled set is built from
                        // postedTags. The coroutine belongs to rememberCoroutineScope, so it is
                        // cancelled if the screen leaves composition.
                        HabitCheckTile(
                            label = habit,
                            checked = checked,
                            onClick = {
                                val updated = postedTags.toMutableSet()
                                if (checked) updated.remove(habit) else updated.add(habit)
                                postedTags = updated
                                scope.launch { postJournalAndReload(serverUrl, updated, onReload) }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    val strain = whoop.strain
    // Each bound falls back on its own. An empty range gives the 10–14 corridor, and a one-element
    // range such as [9.0] gives 9.0–14.
    val target = strain.targetStrainRange.getOrNull(0) ?: 10.0
    val targetEnd = strain.targetStrainRange.getOrNull(1) ?: 14.0
    // The caption is whatever ruleLabelRu returns for the active rule.
    StudioSectionCard(
        title = "План дня · RunCoach",
        caption = ruleLabelRu(runCoach.activeRule),
    ) {
        StrainCorridorBar(current = strain.score, targetMin = target, targetMax = targetEnd)
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = m.hairline, thickness = 1.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            text = runCoach.todaySession.title,
            color = m.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = plexSans,
        )
        Spacer(Modifier.height(4.dp))
        // ifBlank switches to the recovery advice when the rationale is empty or whitespace only.
        Text(
            text = runCoach.rationale.ifBlank { whoop.recovery.advice },
            color = m.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontFamily = plexSans,
        )
        Spacer(Modifier.height(12.dp))
        // The tap only calls onStartWorkout; the session duration appears in the label but is not
        // passed anywhere.
        StudioPrimaryButton(
            text = "Открыть тренировку · ${runCoach.todaySession.durationMin} мин",
            onClick = onStartWorkout,
        )
    }

    // coerceAtLeast(1) keeps a zero or negative goal from being a divisor, and coerceIn clamps the
    // fill fraction. For example, 4500 of 10000 steps gives 0.45, 12000 of 10000 gives 1.0, and
    // 300 steps with a goal of 0 is clamped to 1.0.
    val stepProgress = (weightEnergy.steps.toFloat() / weightEnergy.stepGoal.coerceAtLeast(1)).coerceIn(0f, 1f)
    StudioSectionCard(
        title = "Вес и жиросжигание",
        caption = "цель ${weightEnergy.targetWeightKg} кг",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Column {
                Text(
                    text = weightEnergy.currentWeightKg?.let { "$it кг" } ?: "Вес не внесён",
                    style = monoStyle(24.sp, FontWeight.Medium, m.textPrimary),
                )
                // Joins the optional weekly rate and remaining kilos, adding the separator only
                // when the rate was written first. A rate of -0.4 with 3.2 remaining gives both
                // parts joined by a dot; with both null the string is empty and the line below is
                // skipped.
                val rate = buildString {
                    weightEnergy.weeklyRateKg?.let {
                        // Zero counts as non-negative and gets a plus, so 0.0 reads +0.0. Negative
                        // rates keep the minus that toString already writes.
                        append(if (it >= 0) "+" else "")
                        append("$it кг/нед")
                    }
                    weightEnergy.remainingKg?.let {
                        if (isNotEmpty()) append(" · ")
                        append("осталось $it кг")
                    }
                }
                if (rate.isNotEmpty()) {
                    Text(text = rate, style = monoStyle(12.sp, FontWeight.Normal, m.textSecondary))
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(text = "лимит ккал", color = m.textMuted, fontSize = 12.sp, fontFamily = plexSans)
                Text(
                    text = "${weightEnergy.fatLossTargetKcal} ккал",
                    style = monoStyle(17.sp, FontWeight.Medium, m.success),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Расход TDEE ${weightEnergy.tdeeKcal} ккал · ${weightEnergy.paceLabel}",
            color = m.textSecondary,
            fontSize = 12.sp,
            fontFamily = plexSans,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = "Шаги сегодня", color = m.textMuted, fontSize = 12.sp, fontFamily = plexSans)
            Text(
                text = "${weightEnergy.steps} / ${weightEnergy.stepGoal}",
                style = monoStyle(12.sp, FontWeight.Medium, m.textPrimary),
            )
        }
        Spacer(Modifier.height(5.dp))
        // The inner bar is drawn inside the clipped track, so the rounded clip also shapes its
        // end. Its width is the stepProgress fraction of the track.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(m.track),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(stepProgress)
                    .height(6.dp)
                    .background(m.success),
            )
        }
        // The prompt appears only while no current weight is recorded. It only calls
        // onOpenProgress and posts nothing itself.
        if (weightEnergy.currentWeightKg == null) {
            Spacer(Modifier.height(10.dp))
            StudioSecondaryButton(text = "Записать вес и чек-ин дня", onClick = onOpenProgress)
        }
    }

    StudioSectionCard(
        title = "Монитор здоровья",
        caption = "vs 30д база",
    ) {
        // An empty vitals list shows a hint text in place of HealthMonitorVitalsList.
        if (whoop.healthMonitor.vitals.isEmpty()) {
            Text(
                text = "Показатели появятся после первого ночного сна и дневного синка.",
                color = m.textMuted,
                fontSize = 13.sp,
                fontFamily = plexSans,
            )
        } else {
            HealthMonitorVitalsList(vitals = whoop.healthMonitor.vitals)
        }
    }

    val healthspan = whoop.healthspan
    StudioSectionCard(
        title = "Биологический возраст",
        caption = "паспортный ${healthspan.chronoAge}",
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A delta of exactly zero counts as good. The dot and the delta text use the
                // success colour at or below zero and the warning colour above it.
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(
                            if (healthspan.deltaYears <= 0.0) m.success else m.warning,
                            CircleShape,
                        ),
                )
                Text(
                    text = "${healthspan.bioAge} лет",
                    style = monoStyle(22.sp, FontWeight.Medium, m.textPrimary),
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // A plus is prefixed only to zero and positive deltas, so 0.0 reads +0.0 and -1.5
                // keeps its own minus.
                Text(
                    text = "${if (healthspan.deltaYears >= 0.0) "+" else ""}${healthspan.deltaYears} лет",
                    style = monoStyle(14.sp, FontWeight.Medium, if (healthspan.deltaYears <= 0.0) m.success else m.warning),
                )
                Text(
                    text = "скорость ${healthspan.paceOfAging}x",
                    style = monoStyle(12.sp, FontWeight.Normal, m.textMuted),
                )
            }
        }
    }
}

/**
 * Stateless tile whose whole surface is the click target. Its look comes only from checked, so it
 * changes only when the caller recomposes it with a new value.
 */
@Composable
private fun HabitCheckTile(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val m = MaterialTheme.bioPalette
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(4.dp),
        color = if (checked) m.successWash else m.input,
        border = BorderStroke(1.dp, if (checked) m.success else m.outline),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When checked, the box is filled with the success colour and shows the check icon.
            // When unchecked, it is a transparent square with the stronger outline.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (checked) m.success else Color.Transparent)
                    .border(1.5.dp, if (checked) m.success else m.strongOutline, RoundedCornerShape(3.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (checked) {
                    // With a null contentDescription the icon adds no accessibility text, so
                    // screen readers get only the label text next to it.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = m.onAccent,
                    )
                }
            }
            Text(
                text = label,
                color = m.textPrimary,
                fontSize = 13.sp,
                fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = plexSans,
                maxLines = 1,
            )
        }
    }
}

/**
 * Stacks label, value and unit as centred single-line texts. Padding is chained after the caller's
 * modifier, so each weighted cell keeps 4 dp of horizontal padding on each side inside its share
 * of the row.
 */
@Composable
private fun MetricStripCell(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
) {
    val m = MaterialTheme.bioPalette
    Column(
        modifier = modifier.padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = label, color = m.textMuted, fontSize = 12.sp, fontFamily = plexSans, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(
            text = value,
            style = monoStyle(16.sp, FontWeight.Medium, m.textPrimary),
            maxLines = 1,
        )
        Text(
            text = unit,
            style = monoStyle(12.sp, FontWeight.Normal, m.textMuted),
            maxLines = 1,
        )
    }
}
