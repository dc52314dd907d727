/*
 * Renders one font-size chip in a lazy list by showing the size at an index as text. The chip is
 * highlighted when that size equals the current message size rounded to the nearest integer, and
 * tapping it reports the size through onMessageFontSizeChange.
 */
package com.obtabex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

class FontSettingsSizeItemContent(private val items: List<Int>, private val messageFontSizeSp: Float, private val colors: GrabAiColors, private val onMessageFontSizeChange: (Float) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val size = items[i]
        // Rounding lets fractional stored sizes still match a chip: 15.6 sp selects the 16 chip,
        // while 15.4 selects 15.
        val selected = size == messageFontSizeSp.roundToInt()
        Text(
            text = size.toString(),
            modifier = Modifier
                .clip(GrabAiShapes.chip)
                .background(if (selected) colors.selectedSurface else colors.panelSurface)
                .border(1.dp, if (selected) colors.selectedBorder else colors.panelBorder, GrabAiShapes.chip)
                .clickable(onClick = remember(onMessageFontSizeChange, size) { FontSettingsMessageSizeClick(onMessageFontSizeChange, size) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) colors.primaryText else colors.secondaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
