package com.quamevia.bio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.VitalDto

// Draws one row per vital: a status dot with its label, a range bar with the current value
// marked on it, and the value and normal range as text, with a divider between rows.
@Composable
fun HealthMonitorVitalsList(vitals: List<VitalDto>) {
    val p = MaterialTheme.bioPalette

    Column(horizontalAlignment = Alignment.Start) {
        vitals.forEachIndexed { index, vital ->
            val clr = vitalStatusColor(vital.status, p)
            val range = parseRangePair(vital.range)
            Row(
                modifier            = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment   = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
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
                        // The track is 5dp tall, centred vertically in the 10dp canvas.
                        drawRoundRect(
                            color = p.track,
                            topLeft = Offset(0f, cy - 2.5.dp.toPx()),
                            size = Size(size.width, 5.dp.toPx()),
                            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                        )
                        val value = vital.value
                        // Without a parsed range or a value, only the empty track is drawn, with
                        // no dot.
                        if (range != null && value != null) {
                            val (lo, hi) = range
                            // A range whose ends are equal or reversed uses a span of 1.0, so the
                            // division never divides by zero or flips the direction.
                            val span = (hi - lo).coerceAtLeast(1.0)
                            // The fraction is clamped to 0.06..0.94 so the dot stays inside the
                            // track ends rather than on them. Example: with range 60..100, a value
                            // of 80 gives 0.5 (centre), and 50 gives -0.25, drawn at 0.06.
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
                    // trim() drops the trailing space when the unit is empty. A missing value
                    // shows a dash.
                    val line = if (vital.value != null) {
                        "${vital.value} ${vital.unit}".trim()
                    } else {
                        "—"
                    }
                    Text(
                        text  = line,
                        style = monoStyle(13.sp, FontWeight.Medium, p.textPrimary),
                    )
                    // The raw range string is shown even when it could not be parsed for the bar.
                    Text(
                        text  = "норма ${vital.range}",
                        style = monoStyle(12.sp, FontWeight.Normal, p.textMuted),
                    )
                }
            }
            // Dividers go only between rows, so none follows the last row, and an empty list draws
            // nothing.
            if (index < vitals.lastIndex) {
                HorizontalDivider(thickness = 1.dp, color = p.hairline)
            }
        }
    }
}
