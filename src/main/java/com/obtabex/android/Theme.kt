/*
 * Builds the app's Compose theme from a three-way theme mode. GrabAiTheme resolves the mode to a
 * dark or light flag and picks the matching GrabAiColors palette. It maps selected palette entries
 * into a Material 3 color scheme, then wraps content in a LocalGrabAiColors provider and
 * MaterialTheme with fixed typography and shapes. Composables inside can read the full custom
 * palette through LocalGrabAiColors and the standard roles through MaterialTheme. toPanelUiTheme
 * uses the same mode-to-dark rule but returns a "dark" or "light" string instead.
 */
package com.obtabex.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

const val APP_PREFS_NAME = ""
const val THEME_MODE_PREF_KEY = "themeMode"

/**
 * Because this local is static, changing the provided value recomposes everything under the
 * provider, not only its readers. Readers with no enclosing GrabAiTheme get the light palette as
 * the default.
 */
val LocalGrabAiColors: ProvidableCompositionLocal<GrabAiColors> = staticCompositionLocalOf { grabAiLightColors() }

private val iOSSystemFont = FontFamily.SansSerif

/**
 * Each style sets size, weight, family, letter spacing and line height explicitly. Typography
 * roles not listed here, such as the headline styles, keep Material 3 defaults.
 */
private val iOSTypography = Typography(
    displayLarge = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = iOSSystemFont, letterSpacing = 0.37.sp, lineHeight = 41.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = iOSSystemFont, letterSpacing = 0.35.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = iOSSystemFont, letterSpacing = (-0.4).sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = iOSSystemFont, letterSpacing = (-0.2).sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, fontFamily = iOSSystemFont, letterSpacing = (-0.4).sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = iOSSystemFont, letterSpacing = (-0.2).sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = iOSSystemFont, letterSpacing = (-0.1).sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = iOSSystemFont, letterSpacing = 0.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = iOSSystemFont, letterSpacing = 0.sp, lineHeight = 18.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = iOSSystemFont, letterSpacing = 0.2.sp, lineHeight = 14.sp)
)

/**
 * Corner radii grow from 8dp to 24dp across the five Material shape sizes, and each component uses
 * the size that matches its shape role.
 */
private val iOSShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

/**
 * resolvedDarkTheme is read only for System; Light and Dark ignore it. For example, System with
 * true gives "dark", while Light with true still gives "light". Pass the same system dark flag
 * GrabAiTheme saw, or the string can disagree with the palette on screen.
 */
fun GrabAiThemeMode.toPanelUiTheme(resolvedDarkTheme: Boolean): String = when (this) {
    GrabAiThemeMode.System -> if (resolvedDarkTheme) "dark" else "light"
    GrabAiThemeMode.Light -> "light"
    GrabAiThemeMode.Dark -> "dark"
}

@Composable
fun GrabAiTheme(
    themeMode: GrabAiThemeMode,
    content: @Composable () -> Unit
) {
    // This is read before the mode check. A system theme change recomposes this function, but it
    // changes darkTheme only under System.
    val systemDarkTheme = isSystemInDarkTheme()
    val darkTheme = when (themeMode) {
        GrabAiThemeMode.System -> systemDarkTheme
        GrabAiThemeMode.Light -> false
        GrabAiThemeMode.Dark -> true
    }
    // The same palette object feeds both the Material scheme below and LocalGrabAiColors, so the
    // two stay consistent.
    val grabAiColors = if (darkTheme) grabAiDarkColors() else grabAiLightColors()
    // Only these roles are set. Other Material roles, such as tertiary and the container colors,
    // keep the darkColorScheme or lightColorScheme defaults. Secondary and background are fixed
    // literals rather than palette entries.
    val colors = if (darkTheme) {
        darkColorScheme(
            primary = grabAiColors.accent,
            onPrimary = Color.White,
            secondary = Color(0xFF5E5CE6),
            onSecondary = Color.White,
            background = Color.Black,
            onBackground = grabAiColors.primaryText,
            surface = grabAiColors.panelSurface,
            onSurface = grabAiColors.primaryText,
            surfaceVariant = grabAiColors.panelSurfaceAlt,
            onSurfaceVariant = grabAiColors.secondaryText,
            error = grabAiColors.dangerText,
            onError = Color.White,
            outline = grabAiColors.panelBorder,
            outlineVariant = grabAiColors.hairline
        )
    } else {
        // Sets the same roles as the dark branch. Only the palette and the literal secondary and
        // background values differ.
        lightColorScheme(
            primary = grabAiColors.accent,
            onPrimary = Color.White,
            secondary = Color(0xFF5856D6),
            onSecondary = Color.White,
            background = Color(0xFFF2F2F7),
            onBackground = grabAiColors.primaryText,
            surface = grabAiColors.panelSurface,
            onSurface = grabAiColors.primaryText,
            surfaceVariant = grabAiColors.panelSurfaceAlt,
            onSurfaceVariant = grabAiColors.secondaryText,
            error = grabAiColors.dangerText,
            onError = Color.White,
            outline = grabAiColors.panelBorder,
            outlineVariant = grabAiColors.hairline
        )
    }

    // The provider sits outside MaterialTheme, so content sees both. Inside it, LocalGrabAiColors
    // readers get grabAiColors instead of the light default.
    CompositionLocalProvider(LocalGrabAiColors provides grabAiColors) {
        MaterialTheme(
            colorScheme = colors,
            typography = iOSTypography,
            shapes = iOSShapes,
            content = content
        )
    }
}

/**
 * Arguments are positional, so their order must match the GrabAiColors constructor exactly. The
 * leading false marks this palette as light. The gradient uses one color at both ends, so it draws
 * a flat fill.
 */
private fun grabAiLightColors() = GrabAiColors(
    false,
    Brush.linearGradient(colors = listOf(Color(0xFFF2F2F7), Color(0xFFF2F2F7))),
    Color(0xFFFFFFFF),
    Color(0xFFF2F2F7),
    Color(0xFFE5E5EA),
    Color(0x33C6C6C8),
    Color(0xFFEFEFF4),
    Color(0xFF007AFF),
    Color(0xFF000000),
    Color(0xFF6E6E73),
    Color(0xFF8E8E93),
    Color(0xFF007AFF),
    Color(0xFFEFEFF4),
    Color(0xFFF7F7F9),
    Color(0x66000000),
    Color(0xFF34C759),
    Color(0xFFFF9500),
    Color(0xFFFF3B30),
    Color(0xFF007AFF),
    Color(0xFF0060DF)
)

/**
 * Uses the same positional layout as the light palette, with true first. Two entries derive from
 * one base color, reduced to alpha 0.6 and 0.3 with copy.
 */
private fun grabAiDarkColors() = GrabAiColors(
    true,
    Brush.linearGradient(colors = listOf(Color(0xFF000000), Color(0xFF000000))),
    Color(0xFF1C1C1E),
    Color(0xFF2C2C2E),
    Color(0xFF38383A),
    Color(0x33545458),
    Color(0xFF2C2C2E),
    Color(0xFF0A84FF),
    Color(0xFFFFFFFF),
    Color(0xFFEBEBF5).copy(alpha = 0.6f),
    Color(0xFFEBEBF5).copy(alpha = 0.3f),
    Color(0xFF0A84FF),
    Color(0xFF2C2C2E),
    Color(0xFF141416),
    Color(0xB3000000),
    Color(0xFF30D158),
    Color(0xFFFF9F0A),
    Color(0xFFFF453A),
    Color(0xFF0A84FF),
    Color(0xFF409CFF)
)
