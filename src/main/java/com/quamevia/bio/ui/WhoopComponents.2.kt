package com.quamevia.bio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

// Full-width outlined secondary action button with a single-line label.
@Composable
fun StudioSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = MaterialTheme.bioPalette
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(42.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = p.input, contentColor = p.textPrimary),
        border = BorderStroke(1.dp, p.strongOutline),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // With maxLines = 1 and a fixed 42dp height, a longer label is cut off instead of
        // wrapping.
        Text(text = text, fontSize = 13.sp, fontFamily = PlexSans, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

@Composable
fun CalendarWeekStrip() {
    val p = MaterialTheme.bioPalette
    // Shows the current week (Monday to Sunday) and highlights today's date.
    val today = LocalDate.now()
    // previousOrSame keeps today when it is already Monday; otherwise it steps back, so a Sunday
    // goes back six days and the strip ends on today.
    val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    // These labels are indexed by the same i as the dates, so they must stay in Monday-first order
    // with exactly seven entries.
    val wds = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The range is inclusive, giving seven days from Monday through Sunday.
        for (i in 0..6) {
            val date = monday.plusDays(i.toLong())
            // LocalDate equality compares only the calendar date, which now() reads from the
            // system clock in the default time zone.
            val isToday = date == today
            // weight(1f) gives every day an equal share of the row width.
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
