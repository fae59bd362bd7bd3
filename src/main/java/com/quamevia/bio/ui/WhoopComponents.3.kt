package com.quamevia.bio.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.RecoveryDto
import com.quamevia.bio.data.SleepCoachDto
import com.quamevia.bio.data.StrainDto
import java.util.Locale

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
    // A missing sleep performance draws an empty ring, while the value text below shows "—"
    // instead of "0%".
    val sleepPct = sleepCoach.sleepPerformancePct ?: 0

    // Pillar 0 is recovery and 1 is strain. Any other index shows sleep. Every fraction is clamped
    // to 0..1, so the ring never over- or under-draws.
    val targetFraction: Float = when (selectedPillar) {
        // A recovery score of 85 gives 0.85.
        0 -> (recovery.score / 100f).coerceIn(0f, 1f)
        // Strain is on a 0–21 scale, so a score of 10.5 fills half the ring. Values past 21 are
        // clamped to a full ring.
        1 -> (strain.score / 21.0).toFloat().coerceIn(0f, 1f)
        else -> (sleepPct / 100f).coerceIn(0f, 1f)
    }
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
        // Locale.US keeps the decimal point as "." whatever the device locale is, so 10.5 never
        // shows as "10,5".
        1 -> String.format(Locale.US, "%.1f", strain.score)
        else -> if (sleepCoach.sleepPerformancePct != null) "$sleepPct%" else "—"
    }
    val subLine = when (selectedPillar) {
        // Any zone other than "green" or "yellow", including an unknown one, shows the red-zone
        // text.
        0 -> when (recovery.zone) {
            "green" -> "Зелёная зона · готов"
            "yellow" -> "Жёлтая зона · база"
            else -> "Красная зона · отдых"
        }
        1 -> {
            // If the target range has fewer than two entries, the corridor falls back to 10–14.
            // Each bound is filled in on its own.
            val lo = strain.targetStrainRange.getOrElse(0) { 10.0 }
            val hi = strain.targetStrainRange.getOrElse(1) { 14.0 }
            "Из 21 · коридор ${String.format(Locale.US, "%.0f–%.0f", lo, hi)}"
        }
        else -> "Факт ${formatDurationHm(sleepCoach.actualMin)} · план ${formatDurationHm(sleepCoach.sleepNeedMin)}"
    }

    // animated fraction via animateFloatAsState with Studio easing (360ms, FastOutSlowIn).
    val animated by animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = 360,
            easing = androidx.compose.animation.core.FastOutSlowInEasing,
        ),
        label = "studioHeroDial",
    )

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = p.card,
        border = BorderStroke(1.dp, p.hairline),
    ) {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(vertical = 12.dp, horizontal = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ring + overlay value
            Box(
                modifier = Modifier.size(210.dp),
                contentAlignment = Alignment.Center,
            ) {
                Ring(
                    progress = animated,
                    color = ringColor,
                    trackColor = p.label4,
                    size = 210.dp,
                    strokeWidth = 24.dp,
                    modifier = Modifier.fillMaxSize(),
                )
                // Inner card: card background, hairline border, 4dp radius.
                Surface(
                    modifier = Modifier.size(196.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = p.card,
                    border = BorderStroke(1.dp, p.hairline),
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        SegmentedControl(
                            options = listOf("Восст", "Нагр", "Сон"),
                            selectedIndex = selectedPillar,
                            onSelect = onSelectPillar,
                            activeColor = when (selectedPillar) {
                                // This follows the ring color, so the active segment matches the
                                // dial for each pillar.
                                0 -> ringColor
                                1 -> p.work
                                else -> p.personal
                            },
                            modifier = Modifier.padding(bottom = 12.dp),
                        )
                        Text(
                            text = label,
                            color = p.label3,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.sp,
                        )
                        Text(
                            text = value,
                            color = if (selectedPillar == 0) ringColor else Color.Unspecified,
                            fontSize = 46.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = (-1.5).sp,
                        )
                        // sub line in label2, centered under the value.
                        Text(
                            text = subLine,
                            color = p.label2,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

        }
    }
}
