package com.obtabex.android

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Surface and foreground color tokens for the app theme.
data class GrabAiColors(
    val dark: Boolean,
    val appBackground: Brush,
    val panelSurface: Color,
    val panelSurfaceAlt: Color,
    val panelBorder: Color,
    val hairline: Color,
    val selectedSurface: Color,
    val selectedBorder: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val mutedText: Color,
    val actionText: Color,
    val userBubble: Color,
    val codeBlockSurface: Color,
    val overlayScrim: Color,
    val successText: Color,
    val warningText: Color,
    val dangerText: Color,
    val accent: Color,
    val accentPressed: Color,
)
