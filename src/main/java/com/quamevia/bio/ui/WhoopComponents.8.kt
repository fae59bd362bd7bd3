package com.quamevia.bio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

/**
 * Label+value row with mono text (WHOOP style).
 */
@Composable
fun MetricRow(label: String, value: String) {
    val p = MaterialTheme.bioPalette
    // The row must fill the width for SpaceBetween to push the label to the start edge and the
    // value to the end edge; otherwise the two texts sit side by side.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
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

@Composable
private fun StageLegend(label: String, mins: Int, color: Color) {
    val p = MaterialTheme.bioPalette
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(modifier = Modifier.size(6.dp).background(color, CircleShape))
        // Minutes render as a raw integer with the suffix attached directly, so 90 shows as "90м"
        // rather than being split into hours.
        Text(
            text = "$label ${mins}м",
            style = monoStyle(12.sp, FontWeight.Normal, p.textSecondary)
        )
    }
}
