package com.quamevia.bio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Matching is exact and case-sensitive. Any zone other than the three listed, including unknown or
 * blank values, falls through to the danger colour.
 */
fun recoveryZoneColor(zone: String, p: StudioPalette): Color = when (zone) {
    "green" -> p.success
    "yellow", "moderate" -> p.warning
    else -> p.danger
}

/**
 * Only exactly "normal" and "watch" get the calm colours. Every other status, including unexpected
 * spellings, shows as danger.
 */
fun vitalStatusColor(status: String, p: StudioPalette): Color {
    return if (status == "normal") p.success
    else if (status == "watch") p.warning
    else p.danger
}

fun formatDurationHm(totalMin: Int): String {
    // Zero or negative totals show a dash rather than a "0" duration.
    if (totalMin <= 0) return "—"
    // This prints hours, then leftover minutes without zero-padding, so 125 gives "2ч 5м".
    return "${totalMin / 60}ч ${totalMin % 60}м"
}

@Composable
fun StudioSectionCard(
    title: String,
    trailing: String = "",
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = MaterialTheme.bioPalette
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = p.card,
        border = BorderStroke(1.dp, p.hairline),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title.uppercase(),
                    style = studioSectionHeaderStyle(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty trailing string drops the second Text, so the title has the row to
                // itself.
                if (trailing.isNotEmpty()) {
                    Text(
                        text = trailing,
                        style = monoStyle(12.sp, FontWeight.Medium, p.textSecondary),
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

@Composable
fun StudioPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.bioPalette.accentFill,
    contentColor: Color = MaterialTheme.bioPalette.onAccent,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The button has a fixed 44dp height, so long labels stay on one line and are cut with an
        // ellipsis instead of wrapping.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
