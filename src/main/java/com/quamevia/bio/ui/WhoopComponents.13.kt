package com.quamevia.bio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compact toggle-style button; fill, outline and label colours follow the active state.
@Composable
fun StudioCompactButton(
    text: String,
    active: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters: clip comes first so the background and the press ripple stay inside
    // the rounded corners, and clickable sits before padding so the whole padded box takes taps.
    val p = MaterialTheme.bioPalette
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (active) p.successWash else p.input)
            .border(
                1.dp,
                if (active) p.success else p.strongOutline,
                RoundedCornerShape(4.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) {
        // When active, the label shares the border's success colour.
        Text(
            text = text,
            color = if (active) p.success else p.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = plexSans
        )
    }
}
