package com.quamevia.bio.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun StudioHeroDial(
    state: TodayUiState.Ready,
    selected: BioPillar? = null,
    onSelectPillar: (Int) -> Unit,
) {
    val p = MaterialTheme.bioPalette
    // the selected pillar defines the dial value + accent color; default is recovery
    val shown = selected ?: BioPillar.RECOVERY
    val dialColor = pillarColor(shown)
    val progress = when (shown) {
        BioPillar.RECOVERY -> state.recovery.score.toFloat()
        BioPillar.STRAIN -> state.today.load.toFloat()
        BioPillar.SLEEP -> state.today.sleep.score.toFloat()
    }
    // Changing the selected pillar retargets this animation, so the arc glides between values over
    // 1400ms with an ease-out curve.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 1400, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)),
        label = "heroDial",
    )

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.fillMaxWidth().height(200.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(180.dp)) {
                val stroke = 12.dp.toPx()
                val center = Offset(size.width / 2, size.height / 2)
                // Ticks end 4dp inside the edge so their round caps are not clipped by the canvas
                // bounds.
                val tickR = size.minDimension / 2 - 4.dp.toPx()

                // minute ticks (60), every 5th deeper
                for (i in 0 until 60) {
                    // Starts at 12 o'clock (-90°) and steps 6° per tick, so 60 ticks close the
                    // circle; the result is a Double, hence the toFloat calls.
                    val rad = (-90f + i * 6f) * PI / 180
                    val isMajor = i % 5 == 0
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

                // On the 180dp canvas the arc centreline sits at radius 70dp and its 12dp stroke
                // reaches 76dp, while major ticks reach inward to 78dp, leaving 2dp between them.
                val arcInset = 20.dp.toPx()
                val arcSize = Size(size.width - arcInset * 2, size.height - arcInset * 2)
                val arcTopLeft = Offset(arcInset, arcInset)
                // Angles run clockwise from 3 o'clock, so starting at 135° and sweeping 270°
                // leaves the open gap centred at the bottom.
                drawArc(
                    color = p.track, startAngle = 135f, sweepAngle = 270f, useCenter = false,
                    topLeft = arcTopLeft, size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // Sweep scales 270° by animatedProgress, so 0.5 gives 135°; the 2° floor keeps a
                // round-capped dot visible when progress is zero.
                drawArc(
                    color = dialColor,
                    startAngle = 135f, sweepAngle = (270f * animatedProgress).coerceAtLeast(2f),
                    useCenter = false, topLeft = arcTopLeft, size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }

        // pillar cells under the dial; a tap reports the cell index
        Row(
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val cells = listOf(
                Triple("recovery", state.recovery.score.toString(), p.recoveryGreen),
                Triple("strain", state.today.load.toString(), p.strainBlue),
                Triple("sleep", "${state.today.sleep.score}%", p.sleepViolet),
            )
            // Cell index doubles as the BioPillar ordinal, both for the highlight and for
            // onSelectPillar, so this list must stay in the enum's declaration order.
            cells.forEachIndexed { idx, (label, value, color) ->
                PillarMiniCell(
                    label = label,
                    value = value,
                    dotColor = color,
                    selected = shown.ordinal == idx,
                    onClick = { onSelectPillar(idx) },
                )
            }
        }
    }
}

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
    // Applying clickable before padding makes the 2dp padding part of the tap area.
    Column(
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
