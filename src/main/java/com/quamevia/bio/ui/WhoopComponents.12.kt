package com.quamevia.bio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StudioBottomBar(
    items: List<BottomTabItem>,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
) {
    val p = MaterialTheme.bioPalette
    // background is applied before navigationBarsPadding, so the window color fills the system
    // navigation bar area while the tabs sit above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.window)
            .navigationBarsPadding()
    ) {
        HorizontalDivider(thickness = 1.dp, color = p.hairline)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { item ->
                val selected = item.index == selectedTab
                val color = if (selected) p.accentInk else p.textMuted
                
                // Equal weights give every tab the same width, so Arrangement.SpaceAround has no
                // space left over. clickable comes before padding, so the bottom 8.dp is still
                // part of the tap target. The top sliver is always laid out, just transparent when
                // unselected, so SpaceBetween keeps the icon and label in the same place on every
                // tab.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onSelectTab(item.index) }
                        .padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 2.dp height colored sliver at the top center
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.5f)
                            .height(2.dp)
                            .background(if (selected) p.accentFill else Color.Transparent)
                    )

                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(20.dp),
                        tint = color
                    )
                    // maxLines = 1 keeps a long label from wrapping and overflowing the fixed
                    // 60.dp row.
                    Text(
                        text = item.label,
                        fontFamily = plexSans,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        color = color,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
