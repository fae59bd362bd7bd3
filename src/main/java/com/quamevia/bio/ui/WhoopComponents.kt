/*
 * Provides the shared Compose building blocks for the dashboard: themed cards and buttons, a week
 * strip, an animated three-pillar hero dial, strain, sleep, vitals, weight and training-load
 * charts, and a bottom tab bar. The public composables read colours from MaterialTheme.bioPalette,
 * while the private dial helpers take the palette as a parameter. Data comes in as DTOs and is
 * turned into 0..1 fractions or pixel coordinates just before drawing. The hero dial holds no
 * selection of its own: the caller owns selectedPillar and changes it through onSelectPillar, and
 * the ring then animates toward the new fraction.
 */
package com.quamevia.bio.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.PmcPointDto
import com.quamevia.bio.data.RecoveryDto
import com.quamevia.bio.data.SleepCoachDto
import com.quamevia.bio.data.StrainDto
import com.quamevia.bio.data.VitalDto
import com.quamevia.bio.data.WeightPointDto
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Only "green" gives success and only "yellow" or "moderate" give warning. Any other value,
 * including an empty or unknown zone, falls through to danger.
 */
fun recoveryZoneColor(zone: String, p: StudioPalette): Color = when (zone) {
    "green" -> p.success
    "yellow", "moderate" -> p.warning
    else -> p.danger
}

/**
 * The comparison is exact and case-sensitive, so any status other than "normal" or "watch" (for
 * example "Normal" or an empty string) is coloured as danger.
 */
fun vitalStatusColor(status: String, p: StudioPalette): Color {
    return if (status == "normal") p.success
    else if (status == "watch") p.warning
    else p.danger
}

/**
 * Splits minutes with integer division and remainder. For example, 455 gives "7ч 35м" and 45 gives
 * "0ч 45м".
 */
fun formatDurationHm(totalMin: Int): String {
    // Zero or negative input returns a dash, so a missing duration never shows as "0ч 0м".
    if (totalMin <= 0) return "—"
    return "${totalMin / 60}ч ${totalMin % 60}м"
}

/**
 * Card with an uppercase one-line title, an optional right-aligned trailing text, a 10dp gap and
 * then the caller's content, all inside 14dp padding on a bordered surface.
 */
@Composable
fun StudioSectionCard(
    title: String,
    trailing: String = "",
    modifier: Modifier = Modifier,
    caption: String = "",
    subtitle: String = "",
    meta: String = "",
    content: @Composable ColumnScope.() -> Unit,
) {
    // caption, subtitle and meta are other names callers use for trailing.
    val trailing = trailing.ifEmpty { caption }.ifEmpty { subtitle }.ifEmpty { meta }
    val p = MaterialTheme.bioPalette
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = p.card,
        border = BorderStroke(1.dp, p.hairline),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title.uppercase(),
                    style = studioSectionHeaderStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When trailing and all three of its alternatives are empty, the header row holds
                // only the title.
                if (trailing.isNotEmpty()) {
                    Text(
                        text = trailing,
                        style = monoStyle(12.sp, FontWeight.Medium, p.textSecondary),
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Content runs in the ColumnScope receiver, so callers can use column-only modifiers
            // such as weight or align.
            content()
        }
    }
}

/**
 * Filled action button with a fixed 44dp height. Its colours default to the palette accent but can
 * be overridden per call.
 */
@Composable
fun StudioPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.bioPalette.accentFill,
    contentColor: Color = MaterialTheme.bioPalette.onAccent,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The label is one line with wrapping off and an ellipsis, so a long label is cut instead
        // of growing past the fixed height.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Full-width outlined secondary action button with a single-line label.
@Composable
fun StudioSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = MaterialTheme.bioPalette
    // This button is 42dp high, 2dp lower than the primary button, and its text uses PlexSans at
    // 13sp rather than a typography style.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(42.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = p.input, contentColor = p.textPrimary),
        border = BorderStroke(1.dp, p.strongOutline),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(text = text, fontSize = 13.sp, fontFamily = PlexSans, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Seven equal-width day cells. The week is recomputed from LocalDate.now() on every recomposition,
 * so it moves to the new week after Sunday only once something recomposes.
 */
@Composable
fun CalendarWeekStrip() {
    val p = MaterialTheme.bioPalette
    // Shows the current week (Monday to Sunday) and highlights today's date.
    val today = LocalDate.now()
    // previousOrSame returns today itself on a Monday. On a Sunday it goes back six days to the
    // Monday before.
    val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // The labels are Monday-first, so wds[i] always names the weekday of monday.plusDays(i).
    val wds = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because weight(1f) is applied to every cell, all seven cells share the row width equally
        // after the 6dp gaps.
        for (i in 0..6) {
            val date = monday.plusDays(i.toLong())
            // LocalDate equality compares only the calendar date, so exactly one cell matches
            // today.
            val isToday = date == today
            Column(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(6.dp))
                    .background(if (isToday) p.accentFill else Color.Transparent)
                    .padding(vertical = 7.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = wds[i],
                    fontSize = 12.sp, fontFamily = PlexSans,
                    color = if (isToday) p.onAccent else p.textMuted,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "${date.dayOfMonth}",
                    style = monoStyle(15.sp, FontWeight.SemiBold, if (isToday) p.onAccent else p.textPrimary),
                )
            }
        }
    }
}

/**
 * Pillar 0 is recovery, 1 is strain and any other value, including 2, takes the sleep branches of
 * every when below. Each pillar gets a ring fraction, a ring colour, a label, a value and a sub
 * line, which are all passed to the private content.
 */
@Composable
fun StudioHeroDial(
    selectedPillar: Int,
    onSelectPillar: (Int) -> Unit,
    recovery: RecoveryDto,
    strain: StrainDto,
    sleepCoach: SleepCoachDto,
) {
    val p = MaterialTheme.bioPalette
    val recZone = recoveryZoneColor(recovery.zone, p)
    // A missing sleep performance is treated as 0 for the ring fraction. The value texts check the
    // nullable field themselves, so they show a dash instead of "0%".
    val sleepPct = sleepCoach.sleepPerformancePct ?: 0

    // Each pillar is normalised to 0..1: recovery and sleep divide a percent by 100, and strain
    // divides by its 21-point scale. For example, strain 10.5 gives 0.5 and recovery 120 clamps to
    // 1.
    val targetFraction: Float = when (selectedPillar) {
        0 -> (recovery.score / 100f).coerceIn(0f, 1f)
        1 -> (strain.score / 21.0).toFloat().coerceIn(0f, 1f)
        else -> (sleepPct / 100f).coerceIn(0f, 1f)
    }
    // The same colour also tints the sub line, so recovery follows its zone while strain and sleep
    // use fixed palette colours.
    val ringColor = when (selectedPillar) {
        0 -> recZone
        1 -> p.work
        else -> p.personal
    }
    val label = when (selectedPillar) {
        0 -> "ВОССТАНОВЛЕНИЕ"
        1 -> "НАГРУЗКА ДНЯ"
        else -> "СОН"
    }
    val value = when (selectedPillar) {
        0 -> "${recovery.score}%"
        // Locale.US keeps a dot as the decimal separator whatever the device locale. For example,
        // 12.345 shows as "12.3".
        1 -> String.format(Locale.US, "%.1f", strain.score)
        else -> if (sleepCoach.sleepPerformancePct != null) "$sleepPct%" else "—"
    }
    // For recovery, only "green" and "yellow" have their own sub line. Every other zone string
    // gets the last text.
    val subLine = when (selectedPillar) {
        0 -> when (recovery.zone) {
            "green" -> "Зелёная зона · готов"
            "yellow" -> "Жёлтая зона · база"
            else -> "Красная зона · отдых"
        }
        1 -> {
            // The first two entries of targetStrainRange are the corridor bounds, with 10 and 14
            // used when the list is shorter. For example, [8.0] gives "8–14", and %.0f rounds 8.6
            // to 9.
            val lo = strain.targetStrainRange.getOrElse(0) { 10.0 }
            val hi = strain.targetStrainRange.getOrElse(1) { 14.0 }
            "Из 21 · коридор ${String.format(Locale.US, "%.0f–%.0f", lo, hi)}"
        }
        else -> "Факт ${formatDurationHm(sleepCoach.actualMin)} · план ${formatDurationHm(sleepCoach.sleepNeedMin)}"
    }

    // animated fraction via animateFloatAsState with Studio easing (360ms, FastOutSlowIn).
    val animated = animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = tween(
            durationMillis = 360,
            easing = FastOutSlowInEasing,
        ),
        label = "studioHeroDial",
    )

    // The palette, colour and animated state are computed here and passed down, so the private
    // content and draw helpers do not read the theme themselves, except PillarMiniCell.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = p.card,
        border = BorderStroke(1.dp, p.hairline),
    ) {
        // The State object is passed down, not its value. Its value is read only inside the Canvas
        // draw block, so each animation frame redraws the ring without recomposing the tabs and
        // texts.
        StudioHeroDialContent(
            p, selectedPillar, onSelectPillar, ringColor, animated, label, value, subLine,
            recovery, recZone, strain, sleepCoach, sleepPct,
        )
    }
}

/**
 * Tabs and mini cells both call onSelectPillar with a pillar index, so a pillar can be picked from
 * either row. The visible highlight follows the selectedPillar the caller passes back.
 */
@Composable
private fun StudioHeroDialContent(
    p: StudioPalette,
    selectedPillar: Int,
    onSelectPillar: (Int) -> Unit,
    dialColor: Color,
    animatedProgress: State<Float>,
    dialLabel: String,
    dialValue: String,
    dialSub: String,
    recovery: RecoveryDto,
    recColor: Color,
    strain: StrainDto,
    sleepCoach: SleepCoachDto,
    sleepPct: Int,
) {
    Column(
        modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tab bar — three horizontal pillar tabs at the top.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // forEachIndexed supplies the pillar number, so this label order must match the 0/1/2
            // branches in StudioHeroDial.
            listOf("Восстановл.", "Нагрузка", "Сон").forEachIndexed { i, t ->
                val active = selectedPillar == i
                // weight(1f) gives the three tabs equal widths, and clickable comes before
                // padding, so the padded area also reacts to taps.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelectPillar(i) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t,
                        color = if (active) p.textPrimary else p.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = plexSans,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Underline — accent for active tab; transparent for idle so
                    // the layout doesn't shift between selection states.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .height(2.dp)
                            .background(if (active) p.accentFill else Color.Transparent),
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Dial ring with the active metric inside.
        Box(modifier = Modifier.size(216.dp), contentAlignment = Alignment.Center) {
            // The Canvas fills the fixed 216dp square, and the text column below is centred over
            // it by the Box alignment.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The lambda's DrawScope is passed explicitly so the drawing code can live in a
                // plain non-composable function.
                studioHeroDialDraw(p, dialColor, animatedProgress, this)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    dialLabel,
                    color = p.textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = plexSans,
                    letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(2.dp))
                // Negative letter spacing pulls the large 46sp digits closer together.
                Text(
                    dialValue,
                    style = monoStyle(46.sp, FontWeight.Medium, p.textPrimary),
                    letterSpacing = (-1).sp,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    dialSub,
                    color = dialColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = plexSans,
                )
            }
        }

        // Tabular row — three pillar cells with hairline dividers.
        HorizontalDivider(thickness = 1.dp, color = p.hairline)
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each mini cell always shows its own pillar's value. Selection only brightens the
            // value text.
            PillarMiniCell(
                "Восстановл.",
                "${recovery.score}%",
                recColor,
                selected = selectedPillar == 0,
                onClick = { onSelectPillar(0) },
                modifier = Modifier.weight(1f),
            )
            // The dividers have a fixed 30dp height because the row has no intrinsic height to
            // fill.
            VerticalDivider(modifier = Modifier.height(30.dp), color = p.hairline)
            PillarMiniCell(
                "Нагрузка",
                String.format(Locale.US, "%.1f", strain.score),
                p.work,
                selected = selectedPillar == 1,
                onClick = { onSelectPillar(1) },
                modifier = Modifier.weight(1f),
            )
            VerticalDivider(modifier = Modifier.height(30.dp), color = p.hairline)
            PillarMiniCell(
                "Сон",
                if (sleepCoach.sleepPerformancePct != null) "${sleepPct}%" else "—",
                p.personal,
                selected = selectedPillar == 2,
                onClick = { onSelectPillar(2) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Draws the dial: minute ticks, the open track arc and the progress arc.
private fun studioHeroDialDraw(p: StudioPalette, dialColor: Color, animatedProgress: State<Float>, scope: DrawScope) = with(scope) {
    // The stroke width is shared by the track and progress arcs, so the progress arc lies exactly
    // on the track.
    val stroke = 12.dp.toPx()
    val center = Offset(size.width / 2, size.height / 2)
    // Using the shorter side keeps the tick ring inside non-square canvases. In the 216dp box it
    // gives 104dp.
    val tickR = size.minDimension / 2 - 4.dp.toPx()

    // minute ticks (60), every 5th deeper
    for (i in 0 until 60) {
        // Ticks are 6 degrees apart, starting at -90 degrees, which is 12 o'clock because canvas y
        // grows downward. For example, i = 15 gives 0 degrees, the 3 o'clock tick.
        val rad = (-90f + i * 6f) * PI / 180
        // Every fifth tick is major, so 12 of the 60 ticks are longer, thicker and darker.
        val isMajor = i % 5 == 0
        // Ticks grow inward from tickR, so all ticks share the same outer edge.
        val len = if (isMajor) 8.dp.toPx() else 4.dp.toPx()
        drawLine(
            color = if (isMajor) p.strongOutline else p.hairline,
            start = Offset(
                (center.x + (tickR - len) * cos(rad)).toFloat(),
                (center.y + (tickR - len) * sin(rad)).toFloat(),
            ),
            end = Offset(
                (center.x + tickR * cos(rad)).toFloat(),
                (center.y + tickR * sin(rad)).toFloat(),
            ),
            strokeWidth = if (isMajor) 1.8.dp.toPx() else 1.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }

    // With a 20dp inset the arc radius in the 216dp box is 88dp, and the 12dp stroke reaches 94dp,
    // just inside the major ticks that start at 96dp.
    val arcInset = 20.dp.toPx()
    val arcSize = Size(size.width - arcInset * 2, size.height - arcInset * 2)
    val arcTopLeft = Offset(arcInset, arcInset)
    // Compose angles run clockwise from 3 o'clock. Starting at 135 degrees (lower left) and
    // sweeping 270 degrees ends at lower right, which leaves a 90 degree opening at the bottom.
    drawArc(
        color = p.track, startAngle = 135f, sweepAngle = 270f, useCenter = false,
        topLeft = arcTopLeft, size = arcSize,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // The sweep scales with progress, so 0.5 gives 135 degrees and ends at 12 o'clock. The 2
    // degree floor keeps a visible rounded dot when progress is 0.
    drawArc(
        color = dialColor,
        startAngle = 135f, sweepAngle = (270f * animatedProgress.value).coerceAtLeast(2f),
        useCenter = false, topLeft = arcTopLeft, size = arcSize,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/**
 * A coloured dot and the value sit above a muted label. The whole column is clickable, including
 * its 2dp vertical padding, because clickable comes before padding.
 */
@Composable
private fun PillarMiniCell(
    label: String,
    value: String,
    dotColor: Color,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = MaterialTheme.bioPalette
    Column(
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot keeps its pillar colour whether or not the cell is selected.
            Box(
                Modifier
                    .size(6.dp)
                    .background(dotColor, CircleShape),
            )
            Text(
                value,
                style = monoStyle(16.sp, FontWeight.Medium, if (selected) p.textPrimary else p.textSecondary),
            )
        }
        Text(
            label,
            color = p.textMuted,
            fontSize = 12.sp,
            fontFamily = plexSans,
        )
    }
}

/** Шкала strain 0..21: текущее значение, зона коридора и отметка. */
@Composable
fun StrainCorridorBar(current: Double, targetMin: Double, targetMax: Double) {
    // The 21-point scale matches the strain divisor in StudioHeroDial, so both views place the
    // same score at the same fraction.
    val t = MaterialTheme.bioPalette
    val scale = 21.0
    val lo = (targetMin / scale).toFloat().coerceIn(0f, 1f)
    // hi is clamped to at least lo, so the corridor width is never negative. For example, a 14 to
    // 10 target gives lo = hi = 0.667, and the band then falls back to its 8px minimum.
    val hi = (targetMax / scale).toFloat().coerceIn(lo, 1f)
    // Values above 21 fill the whole bar, while the text above still prints the unclamped number,
    // such as "23.4 / 21.0".
    val cur = (current / scale).toFloat().coerceIn(0f, 1f)

    Column {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                String.format(Locale.US, "%.1f / 21.0", current),
                style = monoStyle(18.sp, FontWeight.Medium, t.textPrimary),
            )
            // The corridor text prints the raw targets with one decimal, even when the drawn band
            // was clamped.
            Text(
                "коридор ${String.format(Locale.US, "%.1f–%.1f", targetMin, targetMax)}",
                style = monoStyle(12.sp, FontWeight.Normal, t.work),
            )
        }
        Spacer(Modifier.height(8.dp))
        // Drawing order matters: track, then the translucent corridor, then the fill from zero,
        // then the marker. The fill therefore covers the left part of the corridor, and the marker
        // sits on top of everything.
        Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            val barH = 7.dp.toPx()
            // The 7dp bar is centred in the 14dp canvas, so the full-height marker sticks out
            // 3.5dp above and below it.
            val y = (size.height - barH) / 2f
            // фон трека
            drawRoundRect(t.track, Offset(0f, y), Size(size.width, barH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()))
            // зона коридора
            drawRoundRect(
                t.work.copy(alpha = 0.28f),
                Offset(size.width * lo, y),
                Size(((hi - lo) * size.width).coerceAtLeast(8f), barH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
            )
            // заполнение до текущего значения
            drawRoundRect(t.work, Offset(0f, y), Size((size.width * cur).coerceAtLeast(4f), barH),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()))
            // отметка текущего
            val mx = (size.width * cur).coerceIn(2.dp.toPx(), size.width - 2.dp.toPx())
            // The marker x is clamped 2dp from each edge, so the 2.5dp line is not cut in half at
            // a value of 0 or 21.
            drawLine(t.accentFill, Offset(mx, 0f), Offset(mx, size.height), strokeWidth = 2.5.dp.toPx())
        }
    }
}

/**
 * Shows the actual sleep duration, the planned need and efficiency, a proportional bar of the four
 * stages, and a legend with each stage's minutes.
 */
@Composable
fun SleepStagesRibbon(sleepCoach: SleepCoachDto) {
    val p = MaterialTheme.bioPalette
    val stages = sleepCoach.stages
    // The total is floored at 1 so the weight division never divides by zero. When all stages are
    // 0, the bar shows only the empty track.
    val total = (stages.deepMin + stages.remMin + stages.lightMin + stages.awakeMin).coerceAtLeast(1)
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                formatDurationHm(sleepCoach.actualMin),
                style = monoStyle(22.sp, FontWeight.Medium, p.textPrimary),
            )
            // A null efficiency prints a dash in place of the number, and the percent sign still
            // follows.
            Text(
                text = "план ${formatDurationHm(sleepCoach.sleepNeedMin)} · эффект. ${sleepCoach.efficiencyPct ?: "—"}%",
                style = monoStyle(12.sp, FontWeight.Normal, p.textSecondary),
            )
        }
        Spacer(Modifier.height(10.dp))
        // Each stage takes a share of the bar proportional to its minutes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(p.track),
        ) {
            // Compose accepts only weights greater than zero, so zero-minute stages are left out.
            // For example, deep 90, REM 100, light 250 and awake 20 give a total of 460, and deep
            // takes about 19.6% of the bar.
            if (stages.deepMin > 0) {
                Box(Modifier.weight(stages.deepMin.toFloat() / total).fillMaxHeight().background(p.deep))
            }
            if (stages.remMin > 0) {
                Box(Modifier.weight(stages.remMin.toFloat() / total).fillMaxHeight().background(p.personal))
            }
            if (stages.lightMin > 0) {
                Box(Modifier.weight(stages.lightMin.toFloat() / total).fillMaxHeight().background(p.work))
            }
            if (stages.awakeMin > 0) {
                Box(Modifier.weight(stages.awakeMin.toFloat() / total).fillMaxHeight().background(p.warning))
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The legend always lists all four stages, including those with 0 minutes that were
            // left out of the bar.
            StageLegend("Глуб.", stages.deepMin, p.deep)
            StageLegend("REM", stages.remMin, p.personal)
            StageLegend("Лёгк.", stages.lightMin, p.work)
            StageLegend("Бодр.", stages.awakeMin, p.warning)
        }
    }
}

/**
 * Label+value row with mono text (WHOOP style).
 */
@Composable
fun MetricRow(label: String, value: String) {
    val p = MaterialTheme.bioPalette
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label is smaller with wide 1.5sp letter spacing, while the value is larger and
        // semibold, and SpaceBetween pushes them to opposite edges.
        Text(
            text = label,
            style = monoStyle(11.sp, FontWeight.Medium, p.textSecondary, letterSpacing = 1.5.sp),
        )
        Text(
            text = value,
            style = monoStyle(12.sp, FontWeight.SemiBold, p.textPrimary),
        )
    }
}

/**
 * A 6dp dot in the stage colour followed by the label and its minutes, using the same colours as
 * the ribbon segments.
 */
@Composable
private fun StageLegend(label: String, mins: Int, color: Color) {
    val p = MaterialTheme.bioPalette
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(modifier = Modifier.size(6.dp).background(color, CircleShape))
        Text(
            text = "$label ${mins}м",
            style = monoStyle(12.sp, FontWeight.Normal, p.textSecondary)
        )
    }
}

// Draws one row per vital: a status dot with its label, a range bar with the current value
// marked on it, and the value and normal range as text, with a divider between rows.
@Composable
fun HealthMonitorVitalsList(vitals: List<VitalDto>) {
    val p = MaterialTheme.bioPalette

    Column(horizontalAlignment = Alignment.Start) {
        // The index is used only to decide whether a divider follows the row.
        vitals.forEachIndexed { index, vital ->
            val clr = vitalStatusColor(vital.status, p)
            // The range is parsed once per row outside the Canvas. A null result means no value
            // dot is drawn, but the raw range text is still shown.
            val range = parseRangePair(vital.range)
            Row(
                modifier            = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment   = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The weights 1.25, 0.85 and 0.95 split the row into about 41% for the label, 28%
                // for the bar and 31% for the value texts.
                Row(
                    modifier = Modifier.weight(1.25f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(clr, CircleShape),
                    )
                    Text(
                        vital.label,
                        color      = p.textPrimary,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = plexSans,
                    )
                }
                Box(
                    Modifier.weight(0.85f).padding(horizontal = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Canvas(Modifier.fillMaxWidth().height(10.dp)) {
                        val cy = size.height / 2f
                        // A 5dp track is centred vertically in the 10dp canvas, and the value
                        // dot's 3.8dp radius overhangs it slightly.
                        drawRoundRect(
                            color = p.track,
                            topLeft = Offset(0f, cy - 2.5.dp.toPx()),
                            size = Size(size.width, 5.dp.toPx()),
                            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                        )
                        // Copying the value into a local lets the null check smart-cast it inside
                        // the draw lambda.
                        val value = vital.value
                        if (range != null && value != null) {
                            val (lo, hi) = range
                            // parseRangePair already ensures hi > lo, and the 1.0 floor makes
                            // ranges narrower than one unit scale as if they were one unit wide.
                            val span = (hi - lo).coerceAtLeast(1.0)
                            // The whole bar represents the normal range. Out-of-range values are
                            // pinned near the ends by the 0.06..0.94 clamp, which keeps the dot
                            // off the rounded caps. For example, with 60–100, a value of 80 lands
                            // at 0.5 and 110 lands at 0.94.
                            val pos = ((value - lo) / span).toFloat().coerceIn(0.06f, 0.94f)
                            drawCircle(
                                color = clr,
                                radius = 3.8.dp.toPx(),
                                center = Offset(pos * size.width, cy),
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier.weight(0.95f),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // trim removes the trailing space when the unit is empty, so a value of 72
                    // with no unit prints as "72".
                    val line = if (vital.value != null) {
                        "${vital.value} ${vital.unit}".trim()
                    } else {
                        "—"
                    }
                    Text(
                        text  = line,
                        style = monoStyle(13.sp, FontWeight.Medium, p.textPrimary),
                    )
                    Text(
                        text  = "норма ${vital.range}",
                        style = monoStyle(12.sp, FontWeight.Normal, p.textMuted),
                    )
                }
            }
            // Dividers go only between rows, never after the last one.
            if (index < vitals.lastIndex) {
                HorizontalDivider(thickness = 1.dp, color = p.hairline)
            }
        }
    }
}

/**
 * Splits on an en dash or hyphen and keeps only the parts that parse as numbers. "60–100" gives
 * (60, 100), while "<100" or "5-5" give null because exactly two increasing numbers are required.
 */
private fun parseRangePair(range: String): Pair<Double, Double>? {
    // A leading minus is treated as a separator, so "-5-5" becomes ["", "5", "5"], which parses to
    // [5, 5] and is rejected.
    val p = range.split("–", "-").mapNotNull { it.trim().toDoubleOrNull() }
    return if (p.size == 2 && p[1] > p[0]) p[0] to p[1] else null
}

@Composable
fun WeightTrendChart(series: List<WeightPointDto>, targetKg: Double) {
    val p = MaterialTheme.bioPalette
    // A curve needs at least two points, so shorter series show a hint and return before any
    // drawing.
    if (series.size < 2) {
        Text(
            "Запиши 2+ взвешивания (или включи весы в Health Connect) для графика.",
            color = p.textMuted,
            fontSize = 13.sp,
            fontFamily = plexSans,
        )
        return
    }
    // The bounds include raw weights, the 3-day averages and the target, so the dashed target line
    // and every dot stay inside the plot.
    val floats = series.flatMap { listOf(it.kg, it.ma3) } + targetKg
    // Each bound gets a 0.6 kg margin. For example, weights 81.2..83.0 with target 80 give minV
    // 79.4 and maxV 83.6.
    val minV = (floats.minOrNull() ?: 60.0) - 0.6
    val maxV = (floats.maxOrNull() ?: 90.0) + 0.6
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("тренд 3д среднее", style = monoStyle(12.sp, FontWeight.Normal, p.textMuted))
            // Removing the margin again shows the real data range, "80.0–83.0 кг" in the same
            // example.
            Text(
                "${"%.1f".format(Locale.US, minV + 0.6)}–${"%.1f".format(Locale.US, maxV - 0.6)} кг",
                style = monoStyle(12.sp, FontWeight.Medium, p.textSecondary),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Dashed target line, smoothed 3-day average with fill below, raw weigh-ins as dots.
        Canvas(Modifier.fillMaxWidth().height(132.dp)) {
            // span is at least 1 kg, so a flat series still maps to finite heights.
            val span = (maxV - minV).coerceAtLeast(1.0)
            val w = size.width
            val h = size.height
            // The target line sits at a constant y, with 10px dashes and 8px gaps.
            drawLine(
                p.success,
                Offset(0f, weightTrendYAt(h, minV, span, targetKg)),
                Offset(w, weightTrendYAt(h, minV, span, targetKg)),
                strokeWidth = 1.8f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f),
            )
            // pathLine traces the averages. pathFill starts at the bottom edge, follows the same
            // curves and returns to the bottom at the last point, which makes a closed area.
            val pathLine = Path()
            val pathFill = Path()
            series.forEachIndexed { i, pt ->
                val x = weightTrendXAt(series, w, i)
                val y = weightTrendYAt(h, minV, span, pt.ma3)
                if (i == 0) {
                    pathLine.moveTo(x, y)
                    pathFill.moveTo(x, h)
                    pathFill.lineTo(x, y)
                } else {
                    val x0 = weightTrendXAt(series, w, i - 1)
                    val y0 = weightTrendYAt(h, minV, span, series[i - 1].ma3)
                    // Both control points sit at the horizontal midpoint, one at the old y and one
                    // at the new y. The curve is flat at each data point and stays between the two
                    // y values, so it never overshoots.
                    val c1x = (x0 + x) / 2f
                    pathLine.cubicTo(c1x, y0, c1x, y, x, y)
                    pathFill.cubicTo(c1x, y0, c1x, y, x, y)
                }
                // The fill is closed only at the last index. Running this after the curve segment
                // makes the down-stroke start from the last point.
                if (i == series.lastIndex) {
                    pathFill.lineTo(x, h)
                    pathFill.close()
                }
            }
            // The fill is drawn first, then the line and the raw weigh-in dots last, so each layer
            // sits on top of the one before.
            drawPath(pathFill, p.accentWash)
            drawPath(pathLine, p.accentFill, style = Stroke(width = 2.6f.dp.toPx(), cap = StrokeCap.Round))
            series.forEachIndexed { i, pt ->
                val x = weightTrendXAt(series, w, i)
                val y = weightTrendYAt(h, minV, span, pt.kg)
                drawCircle(p.textSecondary, radius = 2.8f.dp.toPx(), center = Offset(x, y))
            }
        }
    }
}

/**
 * Maps an index into [5, w − 5]. For example, with 5 points and w = 410, i = 2 gives 5 + 400 × 0.5
 * = 205, and the last index returns w − 5 directly.
 */
private fun weightTrendXAt(series: List<WeightPointDto>, w: Float, i: Int): Float {
    // The floor of 1 avoids dividing by zero for a one-point series.
    val last = (series.size - 1).coerceAtLeast(1)
    if (i >= last) return w - 5f
    val padX = 5f
    val iw = w - 2 * padX
    return padX + iw * (i.toFloat() / last)
}

/**
 * The value axis is inverted because canvas y grows downward. minV maps to h − 8 and minV + span
 * maps to 10. For example, with h = 300 a midpoint value gives 10 + 282 − 141 = 151.
 */
private fun weightTrendYAt(h: Float, minV: Double, span: Double, v: Double): Float {
    val padT = 10f
    val padB = 8f
    val ih = h - padT - padB
    return padT + ih - ((v - minV).toFloat() / span.toFloat() * ih)
}

/**
 * Plots ctl, atl and tsb as straight-segment lines on one shared vertical scale, with a horizontal
 * line at zero.
 */
@Composable
fun PmcTrendChart(series: List<PmcPointDto>) {
    val p = MaterialTheme.bioPalette
    // Like the weight chart, fewer than two points cannot form a curve, so a hint text is shown
    // instead.
    if (series.size < 2) {
        Text(
            "Недостаточно дней для кривой формы — данные накапливаются.",
            color = p.textMuted, fontSize = 12.sp, fontFamily = plexSans,
        )
        return
    }
    // padding comes after height, so the drawing area is 102dp tall inside the 110dp slot.
    Canvas(Modifier.fillMaxWidth().height(110.dp).padding(vertical = 4.dp)) {
        // Scale bounds: at least 35 on top, at most -10 at the bottom, span of at least 10
        val maxVal = (series.maxOfOrNull { kotlin.math.max(it.ctl, it.atl) } ?: 40.0).coerceAtLeast(35.0)
        // For example, a peak ctl of 50 and a lowest tsb of −5 give maxVal 50, minVal −10 and a
        // range of 60.
        val minVal = (series.minOfOrNull { it.tsb } ?: -15.0).coerceAtMost(-10.0)
        val range = max(maxVal - minVal, 10.0)
        val w = size.width
        val h = size.height
        // x runs edge to edge with no padding. series.size − 1 is at least 1 after the guard
        // above.
        fun x(i: Int) = i.toFloat() / (series.size - 1) * w
        fun y(v: Double) = h.toFloat() - (((v - minVal) / range).toFloat() * h)
        // нулевая линия TSB
        val zy = y(0.0)
        drawLine(p.outline, start = Offset(0f, zy),
            end = Offset(w, zy), strokeWidth = 1.5f)
        // The local helper shares x, y and the series, so each curve differs only by colour and
        // the field it reads.
        fun drawCurve(color: Color, pick: (PmcPointDto) -> Double) {
            val path = Path()
            series.forEachIndexed { i, pt ->
                val px = x(i); val py = y(pick(pt))
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            drawPath(path, color, style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round))
        }
        // The curves are drawn in order, so tsb ends on top where lines cross.
        drawCurve(p.work) { it.ctl }
        drawCurve(p.warning) { it.atl }
        drawCurve(p.success) { it.tsb }
    }
}

/**
 * Matching uses each item's own index, not its list position, so the item order does not affect
 * which tab is selected or reported.
 */
@Composable
fun StudioBottomBar(
    items: List<BottomTabItem>,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
) {
    val p = MaterialTheme.bioPalette
    // background comes before navigationBarsPadding, so the window colour also fills the inset
    // under the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.window)
            .navigationBarsPadding()
    ) {
        HorizontalDivider(thickness = 1.dp, color = p.hairline)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { item ->
                val selected = item.index == selectedTab
                // Icon and label share one colour, so both switch between accent ink and muted
                // together.
                val color = if (selected) p.accentInk else p.textMuted
                
                // SpaceBetween places the sliver at the very top and the label just above the 8dp
                // bottom padding, with the icon in between.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onSelectTab(item.index) }
                        .padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 2.dp height colored sliver at the top center
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .height(2.dp)
                            .background(if (selected) p.accentFill else Color.Transparent)
                    )

                    // contentDescription repeats the label for accessibility services.
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(20.dp),
                        tint = color
                    )
                    Text(
                        text = item.label,
                        fontFamily = plexSans,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = color,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// Compact toggle-style button; fill, outline and label colours follow the active state.
@Composable
fun StudioCompactButton(
    text: String,
    active: Boolean,
    onClick: () -> Unit
) {
    val p = MaterialTheme.bioPalette
    // The same 4dp shape is used for clip and border. clickable comes after them and before
    // padding, so the whole pill, padding included, reacts to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (active) p.successWash else p.input)
            .border(
                1.dp,
                if (active) p.success else p.strongOutline,
                RoundedCornerShape(4.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) {
        // The text colour matches the border, success when active, so the state reads from both
        // the outline and the label.
        Text(
            text = text,
            color = if (active) p.success else p.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = plexSans
        )
    }
}
