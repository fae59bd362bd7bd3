/*
 * Renders the progress screen as four section cards, all filled from one OverviewResponseDto:
 * weight trend with weight and heel-pain entry, sleep stages with bedtime targets, PMC load
 * figures, and a habit journal with per-tag impact rows. The screen keeps only three pieces of
 * local state: the two text fields and a status message. Everything else comes straight from
 * `overview`, so it changes only when the caller passes a new one. Each save runs in a coroutine
 * from the composition scope and calls saveWeight, savePain or postJournalAndReload with
 * `serverUrl` and `onReload`. The weight and pain saves also pass a callback whose string becomes
 * the status message.
 */
package com.quamevia.bio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

import kotlinx.coroutines.launch

/**
 * These are the tag chips, in display order. A chip shows as active only when today's journal
 * entry holds this exact string, so changing a spelling stops it matching tags that are already
 * stored. Stored tags that are not in this list get no chip, but they stay in `todayTags` and are
 * saved back whenever any chip is toggled.
 */
private val JOURNAL_TAGS = listOf(
    "Кофеин поздно",
    "Алкоголь",
    "Силовая",
    "Бег",
    "Ходьба Z2",
    "Баня/сауна",
    "Магний",
    "Поздний ужин",
    "Высокий стресс",
    "Холодный душ",
)

/**
 * The caller owns `overview`. This function never changes it, and the displayed data updates only
 * after the caller supplies a new one.
 */
@Composable
fun ProgressScreen(
    overview: OverviewResponseDto,
    serverUrl: String,
    onReload: () -> Unit,
) {
    val p = MaterialTheme.bioPalette
    val scope = rememberCoroutineScope()
    val we = overview.weightEnergy
    val slp = overview.whoop.sleepCoach
    val pmc = overview.whoop.pmc
    // LocalDate.toString gives ISO form (for example 2024-03-05) for the device's current date.
    // Today's entry is found only if `entry_date` is stored in that same form.
    val today = LocalDate.now().toString()
    // Tags already logged in today's journal entry
    val todayTags = overview.whoop.journal.firstOrNull { it.entry_date == today }?.tags?.toSet() ?: emptySet()
    // The set last posted: a tap before the reload builds on it, and a new overview replaces it.
    var postedTags by remember(todayTags) { mutableStateOf(todayTags) }
    // The field is keyed on the server weight, so a reload that brings a different weight replaces
    // whatever the user typed. A null weight gives an empty field.
    var weightInput by remember(we.currentWeightKg) {
        mutableStateOf(we.currentWeightKg?.toString() ?: "")
    }
    // Pain is not keyed, so its text survives reloads. It starts at "0".
    var painInput by remember { mutableStateOf("0") }
    // An empty message hides the status line below the buttons.
    var noteMsg by remember { mutableStateOf("") }

    StudioSectionCard(
        title = "Динамика веса и пятки",
        meta = "цель ${we.targetWeightKg} кг",
    ) {
        WeightTrendChart(series = we.series, targetKg = we.targetWeightKg)
        // The rate line appears only when a weekly rate exists.
        we.weeklyRateKg?.let { rate ->
            Spacer(Modifier.height(8.dp))
            // Negative numbers already print their "-", so only non-negative rates get a sign
            // added: 0.3 shows as "+0.3" and -0.4 shows as "-0.4".
            val dir = if (rate >= 0) "+" else ""
            Text(
                text = "Темп: $dir$rate кг/нед · ${we.paceLabel}",
                style = monoStyle(12.sp, FontWeight.Normal, p.textSecondary),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = weightInput,
                onValueChange = { weightInput = it },
                modifier = Modifier.weight(1f),
                label = { Text("Вес, кг") },
                singleLine = true,
                colors = studioFieldColors(),
            )
            OutlinedTextField(
                value = painInput,
                onValueChange = { painInput = it },
                modifier = Modifier.weight(1f),
                label = { Text("Пятка 0–10") },
                singleLine = true,
                colors = studioFieldColors(),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StudioPrimaryButton(
                text = "Записать вес",
                onClick = {
                    weightInput.toDoubleOrNull()?.let { w ->
                        scope.launch { saveWeight(serverUrl, w, onReload) { noteMsg = it } }
                    }
                },
                modifier = Modifier.weight(1f),
            )
            // Pain is clamped to 0–10, so "15" becomes 10 and "-3" becomes 0. Text that is not a
            // number becomes 0. The weight is sent as null when its field does not parse, so this
            // button works even with an empty weight.
            StudioSecondaryButton(
                text = "Пятка + вес",
                onClick = {
                    val pain = painInput.toIntOrNull()?.coerceIn(0, 10) ?: 0
                    val w = weightInput.toDoubleOrNull()
                    scope.launch { savePain(serverUrl, pain, w, onReload) { noteMsg = it } }
                },
                modifier = Modifier.weight(1f),
            )
        }
        if (noteMsg.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = noteMsg,
                color = p.success,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = PlexSans,
            )
        }
    }

    // The meta line prefers the consistency percentage and shows sleep debt in minutes only when
    // consistency is null.
    StudioSectionCard(
        title = "Архитектура сна",
        meta = if (slp.consistencyPct != null) {
            "регуляр. ${slp.consistencyPct}%"
        } else {
            "долг ${slp.sleepDebtMin}м"
        },
    ) {
        SleepStagesRibbon(slp)
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = p.hairline, thickness = 1.dp)
        Spacer(Modifier.height(8.dp))
        // SpaceBetween spreads the three cells across the full width. Each time string is shown
        // exactly as received.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            BedtimeCell("Пик 100%", slp.bedtimeTargets.peak, p.success)
            BedtimeCell("Норма 85%", slp.bedtimeTargets.perform, p.work)
            BedtimeCell("Мин 70%", slp.bedtimeTargets.getBy, p.warning)
        }
    }

    StudioSectionCard(
        title = "Форма (PMC) и нагрузка",
        meta = "ACWR ${pmc.acwr} · ${acwrLabelRu(pmc.acwrZone)}",
    ) {
        // The stats row below shows the current CTL, ATL and TSB values, while the chart shows the
        // series.
        PmcTrendChart(series = pmc.series)
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PmcStat(
                label = "Форма CTL",
                value = "${pmc.ctl}",
                dotColor = p.work,
                modifier = Modifier.weight(1f),
            )
            VerticalDivider(
                modifier = Modifier.height(28.dp),
                color = p.hairline,
            )
            PmcStat(
                label = "Усталость ATL",
                value = "${pmc.atl}",
                dotColor = p.warning,
                modifier = Modifier.weight(1f),
            )
            VerticalDivider(
                modifier = Modifier.height(28.dp),
                color = p.hairline,
            )
            // The freshness dot turns danger-coloured only below -10: a TSB of -10 stays green and
            // -11 turns red.
            PmcStat(
                label = "Свежесть TSB",
                value = "${pmc.tsb}",
                dotColor = if (pmc.tsb >= -10) p.success else p.danger,
                modifier = Modifier.weight(1f),
            )
        }
    }

    StudioSectionCard(
        title = "Журнал привычек и влияние",
        meta = "на следующее утро",
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            JOURNAL_TAGS.forEach { tag ->
                val active = tag in todayTags
                // Active state comes only from the loaded overview, not from local state, so a
                // chip changes its look only after new overview data arrives.
                Surface(
                    modifier = Modifier.clickable {
                        // Toggle the tag and save the whole set for today
                        val next = postedTags.toMutableSet()
                        if (active) next.remove(tag) else next.add(tag)
                        postedTags = next
                        scope.launch { postJournalAndReload(serverUrl, next, onReload) }
                    },
                    shape = RoundedCornerShape(4.dp),
                    color = if (active) p.successWash else p.input,
                    border = BorderStroke(1.dp, if (active) p.success else p.strongOutline),
                ) {
                    Text(
                        text = if (active) "✓ $tag" else tag,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = p.textPrimary,
                        fontSize = 12.sp,
                        fontFamily = PlexSans,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = p.hairline, thickness = 1.dp)
        Spacer(Modifier.height(8.dp))
        val impact = overview.whoop.journalImpact
        // With no impact rows, a hint explains that tags need marking on two or more days before
        // effects are computed.
        if (impact.isEmpty()) {
            Text(
                text = "Отмечай теги 2+ дня — система посчитает влияние на восстановление и глубокий сон.",
                color = p.textMuted,
                fontSize = 12.sp,
                fontFamily = PlexSans,
            )
        } else {
            impact.forEachIndexed { i, row ->
                val good = row.deltaRecoveryPct >= 0
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "${row.tag} (${row.withCount} дн.)",
                        color = p.textPrimary,
                        fontSize = 13.sp,
                        fontFamily = PlexSans,
                    )
                    Text(
                        text = "${if (good) "+" else ""}${row.deltaRecoveryPct}% восст. · " +
                            "${if (row.deltaDeepMin >= 0) "+" else ""}${row.deltaDeepMin}м глуб.",
                        style = monoStyle(12.sp, FontWeight.Medium, if (good) p.success else p.danger),
                    )
                }
                // Dividers go only between rows, so none is drawn after the last one.
                if (i < impact.lastIndex) {
                    HorizontalDivider(color = p.hairline, thickness = 1.dp)
                }
            }
        }
    }
}

/**
 * Shows a muted label above a monospaced time string drawn in the accent colour. The caller
 * chooses the accent for each target.
 */
@Composable
private fun BedtimeCell(label: String, hm: String, accent: Color) {
    val p = MaterialTheme.bioPalette
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = p.textMuted, fontSize = 12.sp, fontFamily = PlexSans)
        Spacer(Modifier.height(2.dp))
        Text(text = hm, style = monoStyle(15.sp, FontWeight.Medium, accent))
    }
}

/**
 * Shows a coloured dot and a value on one line, with the label underneath. The caller passes
 * weight(1f) through `modifier`, so the three stats share the row equally.
 */
@Composable
private fun PmcStat(
    label: String,
    value: String,
    dotColor: Color,
    modifier: Modifier = Modifier,
) {
    val p = MaterialTheme.bioPalette
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clip is applied before background, so the 6 dp fill is drawn as a circle rather than
            // a square.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(dotColor),
            )
            Text(text = value, style = monoStyle(15.sp, FontWeight.Medium, p.textPrimary))
        }
        Text(text = label, color = p.textMuted, fontSize = 12.sp, fontFamily = PlexSans)
    }
}
