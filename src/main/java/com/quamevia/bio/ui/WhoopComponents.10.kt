package com.quamevia.bio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.WeightPointDto
import java.util.Locale

private fun parseRangePair(range: String): Pair<Double, Double>? {
    val p = range.split("–", "-").mapNotNull { it.trim().toDoubleOrNull() }
    return if (p.size == 2 && p[1] > p[0]) p[0] to p[1] else null
}

@Composable
fun WeightTrendChart(series: List<WeightPointDto>, targetKg: Double) {
    val p = MaterialTheme.bioPalette
    // A curve needs at least two points.
    if (series.size < 2) {
        Text(
            "Запиши 2+ взвешивания (или включи весы в Health Connect) для графика.",
            color = p.textMuted,
            fontSize = 13.sp,
            fontFamily = plexSans,
        )
        return
    }
    // The target is included so the dashed line always falls inside the plotted range.
    val floats = series.flatMap { listOf(it.kg, it.ma3) } + targetKg
    val minV = (floats.minOrNull() ?: 60.0) - 0.6
    val maxV = (floats.maxOrNull() ?: 90.0) + 0.6
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("тренд 3д среднее", style = monoStyle(12.sp, FontWeight.Normal, p.textMuted))
            // The 0.6 kg padding is added back out, so the label shows the actual data range.
            Text(
                "${"%.1f".format(Locale.US, minV + 0.6)}–${"%.1f".format(Locale.US, maxV - 0.6)} кг",
                style = monoStyle(12.sp, FontWeight.Medium, p.textSecondary),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Dashed target line, smoothed 3-day average with fill below, raw weigh-ins as dots.
        Canvas(Modifier.fillMaxWidth().height(132.dp)) {
            val span = (maxV - minV).coerceAtLeast(1.0)
            val w = size.width
            val h = size.height
            drawLine(
                p.success,
                Offset(0f, weightTrendYAt(h, minV, span, targetKg)),
                Offset(w, weightTrendYAt(h, minV, span, targetKg)),
                strokeWidth = 1.8f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f),
            )
            val pathLine = Path()
            val pathFill = Path()
            series.forEachIndexed { i, pt ->
                val x = weightTrendXAt(series, w, i)
                val y = weightTrendYAt(h, minV, span, pt.ma3)
                if (i == 0) {
                    pathLine.moveTo(x, y)
                    // The fill starts and closes on the bottom edge, under the first and last
                    // points.
                    pathFill.moveTo(x, h)
                    pathFill.lineTo(x, y)
                } else {
                    val x0 = weightTrendXAt(series, w, i - 1)
                    val y0 = weightTrendYAt(h, minV, span, series[i - 1].ma3)
                    // Both control points share the midpoint x and take the end y values, so each
                    // segment stays between its two y values and is flat at every point.
                    val c1x = (x0 + x) / 2f
                    pathLine.cubicTo(c1x, y0, c1x, y, x, y)
                    pathFill.cubicTo(c1x, y0, c1x, y, x, y)
                }
                if (i == series.lastIndex) {
                    pathFill.lineTo(x, h)
                    pathFill.close()
                }
            }
            drawPath(pathFill, p.accentWash)
            drawPath(pathLine, p.accentFill, style = Stroke(width = 2.6f.dp.toPx(), cap = StrokeCap.Round))
            // Drawn after the paths so raw dots sit on top.
            series.forEachIndexed { i, pt ->
                val x = weightTrendXAt(series, w, i)
                val y = weightTrendYAt(h, minV, span, pt.kg)
                drawCircle(p.textSecondary, radius = 2.8f.dp.toPx(), center = Offset(x, y))
            }
        }
    }
}

private fun weightTrendXAt(series: List<WeightPointDto>, w: Float, i: Int): Float {
    // Clamped to at least 1 so the ratio below never divides by zero; the last index is pinned to
    // the right padding, so two points land at x = 5 and w - 5.
    val last = (series.size - 1).coerceAtLeast(1)
    if (i >= last) return w - 5f
    val padX = 5f
    val iw = w - 2 * padX
    return padX + iw * (i.toFloat() / last)
}

private fun weightTrendYAt(h: Float, minV: Double, span: Double, v: Double): Float {
    val padT = 10f
    val padB = 8f
    val ih = h - padT - padB
    // Canvas y grows downward, so larger values map higher. With h = 118: ih = 100, minV gives 110
    // and minV + span gives 10.
    return padT + ih - ((v - minV).toFloat() / span.toFloat() * ih)
}
