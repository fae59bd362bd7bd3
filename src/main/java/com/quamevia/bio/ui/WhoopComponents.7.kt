package com.quamevia.bio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevia.bio.data.SleepCoachDto
import kotlin.ranges.coerceAtLeast

@Composable
fun SleepStagesRibbon(sleepCoach: SleepCoachDto) {
    val p = MaterialTheme.bioPalette
    val stages = sleepCoach.stages
    // The floor of 1 avoids dividing by zero when every stage is 0. In that case no segment is
    // drawn. Example: 90+100+240+30 = 460, so deep gets a weight of about 0.196.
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
            // Compose rejects a weight of zero or less, so empty stages are skipped rather than
            // drawn with weight 0. The track colour shows through only if no stage has minutes.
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
            // The legend lists all four stages even at 0 minutes, with the same colours as the bar
            // segments.
            StageLegend("Глуб.", stages.deepMin, p.deep)
            StageLegend("REM", stages.remMin, p.personal)
            StageLegend("Лёгк.", stages.lightMin, p.work)
            StageLegend("Бодр.", stages.awakeMin, p.warning)
        }
    }
}
