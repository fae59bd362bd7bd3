/*
 * Defines the app's visual theme: font families, three colour palettes (light, dark and an OLED
 * variant of dark), shape and type scales, and helpers for text styles and text-field colours.
 * GaroBioTheme picks a palette from the mode, sets the system bar icon contrast to match, folds a
 * few palette colours into a Material 3 colour scheme, and provides the palette through a
 * composition local. The helpers marked @Composable read that local, so they pick up the palette
 * of the nearest enclosing GaroBioTheme.
 */
package com.quamevia.bio.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.quamevia.bio.R

/**
 * Each weight entry points at the same variable font resource; the call with an Int argument
 * resolves to the private function below, not the property.
 */
val PlexSans = FontFamily(
    plexSans(400),
    plexSans(500),
    plexSans(600),
    plexSans(700),
)
/**
 * PlexSans and plexSans would both compile to a JVM getter named getPlexSans, so this getter is
 * renamed to avoid the clash.
 */
@get:JvmName("getPlexSansValue") val plexSans = PlexSans

/**
 * Only Normal and Medium weights exist, so heavier requests such as SemiBold fall back to the
 * nearest available face.
 */
val PlexMono = FontFamily(
    Font(R.font.plex_mono_regular, FontWeight.Normal),
    Font(R.font.plex_mono_medium, FontWeight.Medium)
)

val Literata = FontFamily(
    Font(R.font.literata, FontWeight.Normal),
)

// One variable font file, pinned to the requested weight axis.
private fun plexSans(weight: Int) = Font(
    R.font.plex_sans,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Every colour role in the app comes from this palette; the "Wash" colours are pale tints paired
 * with their status or accent colour.
 */
val BioLightPalette = StudioPalette(
    isDark = false, accentFill = Color(0xFFB55130), onAccent = Color(0xFFFAF9F5), accentInk = Color(0xFF9E4325),
    accentWash = Color(0xFFEFE1D9),
    page = Color(0xFFECECE8), card = Color(0xFFF8F7F4), window = Color(0xFFF0EFEA), overlay = Color(0xFFFDFCF9),
    input = Color(0xFFF2EFE8), outline = Color(0xFFDDD7CA), hairline = Color(0xFFDCD8CE),
    strongOutline = Color(0xFFBFB8AA),
    track = Color(0xFF706A60), textPrimary = Color(0xFF121211), textSecondary = Color(0xFF413F3A),
    textMuted = Color(0xFF5F5C55),
    success = Color(0xFF1F5E3C), danger = Color(0xFFA62B2B), warning = Color(0xFF804E09),
    successWash = Color(0xFFE1ECE5), dangerWash = Color(0xFFF5E2E0), warningWash = Color(0xFFF7ECDC),
    work = Color(0xFF2C5C84), personal = Color(0xFF8C476F), deep = Color(0xFF244E73))

val BioDarkPalette = StudioPalette(
    isDark = true, accentFill = Color(0xFFD97757), onAccent = Color(0xFF141413), accentInk = Color(0xFFE59277),
    accentWash = Color(0xFF34251E),
    page = Color(0xFF111110), card = Color(0xFF161614), window = Color(0xFF1C1B19), overlay = Color(0xFF23221F),
    input = Color(0xFF161614), outline = Color(0xFF302D28), hairline = Color(0xFF2E2C28),
    strongOutline = Color(0xFF44413B),
    track = Color(0xFF878278), textPrimary = Color(0xFFF5F2EA), textSecondary = Color(0xFFC9C3B8),
    textMuted = Color(0xFFA8A398),
    success = Color(0xFF64C488), danger = Color(0xFFEC7B72), warning = Color(0xFFE5A946),
    successWash = Color(0xFF16291E), dangerWash = Color(0xFF2E1918), warningWash = Color(0xFF2B2213),
    work = Color(0xFF79A7CC), personal = Color(0xFFC98CB0), deep = Color(0xFF5E8BB0))

/**
 * Keeps the dark palette's accents and text and swaps only surfaces and outlines, so page and card
 * become pure black.
 */
val BioOledPalette = BioDarkPalette.copy(
    page = Color.Black,
    card = Color.Black,
    window = Color(0xFF11100E),
    overlay = Color(0xFF191715),
    input = Color(0xFF161614),
    outline = Color(0xFF292622),
    hairline = Color(0xFF292622),
    strongOutline = Color(0xFF3A3631),
)

/**
 * Static local: reading it outside a GaroBioTheme yields the dark palette, and providing a new
 * value recomposes the whole subtree.
 */
private val LocalBioPalette = staticCompositionLocalOf { BioDarkPalette }

/**
 * Lets call sites write MaterialTheme.bioPalette, resolved from the nearest provider.
 */
val MaterialTheme.bioPalette: StudioPalette
@Composable get() = LocalBioPalette.current

/**
 * "tnum" turns on tabular figures, so every digit has the same width and numbers line up in
 * columns, for example 111 and 888.
 */
fun monoStyle(size: TextUnit, weight: FontWeight = FontWeight.Medium, color: Color, letterSpacing: TextUnit = TextUnit.Unspecified) =
    TextStyle(
        fontFamily = PlexMono,
        fontSize = size,
        fontWeight = weight,
        color = color,
        letterSpacing = letterSpacing,
        fontFeatureSettings = "tnum",
    )

/**
 * Composable only because it reads the current palette for its muted text colour.
 */
@Composable
fun studioSectionHeaderStyle() = TextStyle(
    fontFamily = PlexSans,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = 0.8.sp,
    color = MaterialTheme.bioPalette.textMuted,
)

/**
 * Focus swaps the border from strongOutline to accentFill and the label from textMuted to
 * accentInk, while the container stays the input colour in both states.
 */
@Composable
fun studioFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.bioPalette.textPrimary,
    unfocusedTextColor = MaterialTheme.bioPalette.textPrimary,
    focusedContainerColor = MaterialTheme.bioPalette.input,
    unfocusedContainerColor = MaterialTheme.bioPalette.input,
    focusedBorderColor = MaterialTheme.bioPalette.accentFill,
    unfocusedBorderColor = MaterialTheme.bioPalette.strongOutline,
    cursorColor = MaterialTheme.bioPalette.accentFill,
    focusedLabelColor = MaterialTheme.bioPalette.accentInk,
    unfocusedLabelColor = MaterialTheme.bioPalette.textMuted,
)

/**
 * extraLarge is capped at the same 8dp as large, so no component gets corners rounder than 8dp.
 */
val StudioShapes = Shapes(
    extraSmall = RoundedCornerShape(2.dp), small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(6.dp), large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(8.dp)
)

// Literata for headlines, Plex Sans for titles, body and most labels, and Plex Mono for labelSmall.
val StudioTypography = Typography(
    headlineLarge = TextStyle(fontFamily = Literata, fontWeight = FontWeight.Normal, fontSize = 27.sp, lineHeight = 32.sp, letterSpacing = (-0.5).sp),
    headlineMedium = TextStyle(fontFamily = Literata, fontWeight = FontWeight.Normal, fontSize = 24.sp, lineHeight = 30.sp, letterSpacing = (-0.4).sp),
    titleMedium = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, lineHeight = 20.sp),
    bodyMedium = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = PlexSans, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontFamily = PlexMono, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
)

/**
 * The mode defaults to DARK, so callers that pass nothing get the dark palette.
 */
@Composable
fun GaroBioTheme(
    mode: BioThemeMode = BioThemeMode.DARK,
    content: @Composable () -> Unit
) {
    // Used only as a remember key below; the palette itself comes from the mode alone.
    val sysDark = isSystemInDarkTheme()
    val palette = when (mode) {
        BioThemeMode.LIGHT -> BioLightPalette
        BioThemeMode.DARK -> BioDarkPalette
        BioThemeMode.OLED -> BioOledPalette
    }
    val view = LocalView.current
    // Previews run in edit mode without a real window, so the bar update is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the system bar icons follow the
        // palette whenever the mode changes.
        SideEffect {
            // If the view's context is not an Activity, for example a wrapped context, the cast
            // gives null and the bars are left as they are.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                val controller = WindowCompat.getInsetsController(window, view)
                // Light palettes get dark bar icons and dark palettes get light ones, so icons
                // stay readable on the page colour.
                controller.isAppearanceLightStatusBars = !palette.isDark
                controller.isAppearanceLightNavigationBars = !palette.isDark
            }
        }
    }
    val scheme = remember(palette, sysDark) {
        // Starting from the Material light or dark defaults keeps the roles that are not
        // overridden consistent with the palette's brightness.
        val base = if (palette.isDark) darkColorScheme() else lightColorScheme()
        base.copy(
            primary = palette.accentFill,
            onPrimary = palette.onAccent,
            background = palette.page,
            onBackground = palette.textPrimary,
            surface = palette.card,
            onSurface = palette.textPrimary,
            surfaceTint = Color.Transparent,
            outline = palette.outline,
        )
    }
    // The palette is provided outside MaterialTheme, so content and the helpers above both see it.
    CompositionLocalProvider(LocalBioPalette provides palette) {
        MaterialTheme(colorScheme = scheme, shapes = StudioShapes, typography = StudioTypography, content = content)
    }
}
