package com.quamevia.bio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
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

/**
 * Tab order, the 0/1/2 indices of the cells below and selectedPillar must all agree; a
 * selectedPillar outside 0..2 leaves nothing highlighted.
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
            // The list index is the pillar id passed to onSelectPillar, so reordering these labels
            // changes which pillar each tab selects.
            listOf("Восстановл.", "Нагрузка", "Сон").forEachIndexed { i, t ->
                val active = selectedPillar == i
                // clickable comes before padding, so the padded area also takes taps; weight(1f)
                // gives the three tabs equal widths.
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
            // Drawn first, so the text column below stacks on top of the ring.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The State is passed unread, so its value is read only where studioHeroDialDraw
                // reads it.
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
                // Negative letter spacing tightens the large numerals inside the ring.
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
            PillarMiniCell(
                "Восстановл.",
                "${recovery.score}%",
                recColor,
                selected = selectedPillar == 0,
                onClick = { onSelectPillar(0) },
                modifier = Modifier.weight(1f),
            )
            // Fixed 30dp height, so the divider does not stretch to the row's full height.
            VerticalDivider(modifier = Modifier.height(30.dp), color = p.hairline)
            // Locale.US keeps a dot as the decimal separator on every device, e.g. 12.34 becomes
            // "12.3", never "12,3".
            PillarMiniCell(
                "Нагрузка",
                String.format(Locale.US, "%.1f", strain.score),
                p.work,
                selected = selectedPillar == 1,
                onClick = { onSelectPillar(1) },
                modifier = Modifier.weight(1f),
            )
            VerticalDivider(modifier = Modifier.height(30.dp), color = p.hairline)
            // sleepPct is shown only when sleepPerformancePct is present; otherwise a dash
            // appears, whatever sleepPct holds.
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
