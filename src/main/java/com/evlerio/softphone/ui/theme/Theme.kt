/*
 * Defines the app's brand and status colors and two Material 3 color schemes. PbxTheme picks the
 * dark or light scheme from its useDark flag, which defaults to the system dark-mode setting, and
 * wraps the given content in MaterialTheme. Color roles that neither scheme sets keep the library
 * defaults.
 */
package com.evlerio.softphone.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Brand is the light scheme's primary color and the first AvatarPalette entry.
 */
val Brand = Color(0xFF6D28D9)
val BrandStrong = Color(0xFF4C1D95)
val BrandSoft = Color(0xFFF1EBFF)
val BrandLavender = Color(0xFFC4B5FD)

val CallCanvas = Color(0xFF100D17)
val CallMuted = Color(0xFFAFA4BB)
/**
 * BrandLight replaces Brand as the primary color in the dark scheme.
 */
private val BrandLight = Color(0xFFA78BFA)
// Extended semantic colors
private val Info      = Color(0xFF0284C7)
/**
 * The colors from Online through Positive are not part of either scheme; Positive and Away also
 * appear in AvatarPalette.
 */
val Online    = Color(0xFF22C55E)
val Busy      = Color(0xFFEF4444)
val Away      = Color(0xFFF59E0B)
val Offline   = Color(0xFF9CA3AF)
val Positive  = Color(0xFF16A34A)

/**
 * Ten colors that mix brand tones with the Info, Positive and Away colors.
 */
val AvatarPalette = listOf(Brand, Color(0xFF8B5CF6), BrandStrong, Info, Color(0xFF0F766E), Positive, Away, Color(0xFFDC2626), Color(0xFFDB2777), Color(0xFF6B7C93))

/**
 * Roles not listed here keep the defaults from lightColorScheme.
 */
private val LightColors = lightColorScheme(
    // Primary palette
    primary = Brand,
    onPrimary = Color.White,

    secondary = BrandLavender,

    tertiary = Info,

    // Backgrounds
    background = Color(0xFFF7F6FA),
    surface = Color.White,
    onSurface = Color(0xFF171227),
    surfaceVariant = BrandSoft,
    onSurfaceVariant = Color(0xFF766F86),

    // Outlines
    outline = Color(0xFFD8D1E3),
    outlineVariant = Color(0xFFEBE8F1),
)

/**
 * onPrimary reuses CallCanvas, the same color as the background.
 */
private val DarkColors = darkColorScheme(
    primary = BrandLight,
    onPrimary = CallCanvas,

    // Secondary
    secondary = BrandLavender,

    tertiary = Info,

    // Backgrounds
    background = CallCanvas,
    surface = Color(0xFF1B1624),
    onSurface = Color(0xFFF4EFF8),
    surfaceVariant = Color(0xFF2B203D),
    onSurfaceVariant = CallMuted,

    // Outlines
    outline = Color(0xFF514461),
    outlineVariant = Color(0xFF382F45),
)

/** App theme: applies the dark or light brand color scheme. */
@Composable
fun PbxTheme(
    useDark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Content composed inside this call reads the chosen scheme through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = if (useDark) DarkColors else LightColors,
        content = content,
    )
}
