package com.quamevia.bio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.PmcPointDto
import kotlin.math.max

@Composable
fun PmcTrendChart(series: List<PmcPointDto>) {
    val p = MaterialTheme.bioPalette
    // x() divides by size - 1, so at least two points are needed; with fewer, a text note is shown
    // instead of the curve.
    if (series.size < 2) {
        Text(
            "Недостаточно дней для кривой формы — данные накапливаются.",
            color = p.textMuted, fontSize = 12.sp, fontFamily = plexSans,
        )
        return
    }
    Canvas(Modifier.fillMaxWidth().height(110.dp).padding(vertical = 4.dp)) {
        // Scale bounds: at least 35 on top, at most -10 at the bottom, span of at least 10
        val maxVal = (series.maxOfOrNull { kotlin.math.max(it.ctl, it.atl) } ?: 40.0).coerceAtLeast(35.0)
        val minVal = (series.minOfOrNull { it.tsb } ?: -15.0).coerceAtMost(-10.0)
        val range = max(maxVal - minVal, 10.0)
        val w = size.width
        val h = size.height
        // The first point sits at x 0 and the last at the full width.
        fun x(i: Int) = i.toFloat() / (series.size - 1) * w
        // Canvas y grows downward, so the value is flipped: with minVal -10 and range 60, v = 0
        // lands at h - h/6.
        fun y(v: Double) = h.toFloat() - (((v - minVal) / range).toFloat() * h)
        // нулевая линия TSB
        val zy = y(0.0)
        drawLine(p.outline, start = Offset(0f, zy),
            end = Offset(w, zy), strokeWidth = 1.5f)
        fun drawCurve(color: Color, pick: (PmcPointDto) -> Double) {
            val path = Path()
            series.forEachIndexed { i, pt ->
                val px = x(i); val py = y(pick(pt))
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            drawPath(path, color, style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round))
        }
        // Curves paint in call order, so TSB ends up on top.
        drawCurve(p.work) { it.ctl }
        drawCurve(p.warning) { it.atl }
        drawCurve(p.success) { it.tsb }
    }
}
