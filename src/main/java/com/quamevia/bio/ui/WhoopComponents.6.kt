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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Шкала strain 0..21: текущее значение, зона коридора и отметка. */
@Composable
fun StrainCorridorBar(current: Double, targetMin: Double, targetMax: Double) {
    val t = MaterialTheme.bioPalette
    val scale = 21.0
    // Values are mapped onto 0..1 of the 21-point scale and clamped, so out-of-range input pins to
    // an edge. For example, a corridor of 10.5–14.0 gives lo = 0.5 and hi ≈ 0.667.
    val lo = (targetMin / scale).toFloat().coerceIn(0f, 1f)
    // The lower bound is lo, so hi is never below lo and the zone width is never negative. A
    // reversed corridor collapses to the 8px minimum.
    val hi = (targetMax / scale).toFloat().coerceIn(lo, 1f)
    val cur = (current / scale).toFloat().coerceIn(0f, 1f)

    Column {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale. The raw,
            // unclamped value is shown.
            Text(
                String.format(Locale.US, "%.1f / 21.0", current),
                style = monoStyle(18.sp, FontWeight.Medium, t.textPrimary),
            )
            Text(
                "коридор ${String.format(Locale.US, "%.1f–%.1f", targetMin, targetMax)}",
                style = monoStyle(12.sp, FontWeight.Normal, t.work),
            )
        }
        Spacer(Modifier.height(8.dp))
        Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            val barH = 7.dp.toPx()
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
            // mx is kept 2dp inside the edges so the 2.5dp marker is not clipped at 0 or 21.
            drawLine(t.accentFill, Offset(mx, 0f), Offset(mx, size.height), strokeWidth = 2.5.dp.toPx())
        }
    }
}
