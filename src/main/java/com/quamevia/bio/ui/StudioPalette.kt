package com.quamevia.bio.ui

import androidx.compose.ui.graphics.Color

/**
 * Studio color tokens.
 */
data class StudioPalette(
    val isDark: Boolean,
    val accentFill: Color,
    val onAccent: Color,
    val accentInk: Color,
    val accentWash: Color,
    val window: Color,
    val page: Color,
    val card: Color,
    val overlay: Color,
    val input: Color,
    val track: Color,
    val hairline: Color,
    val outline: Color,
    val strongOutline: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val success: Color,
    val danger: Color,
    val warning: Color,
    val successWash: Color,
    val dangerWash: Color,
    val warningWash: Color,
    /** Journal accent colors. */
    val work: Color,
    val personal: Color,
    val deep: Color,
)
