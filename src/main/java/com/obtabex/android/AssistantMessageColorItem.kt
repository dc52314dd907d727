/*
 * Draws one circular color swatch for the assistant-message color picker inside a lazy list. For a
 * given index it reads that option's ARGB value and compares it with the current assistant color
 * to choose the border. On click it hands over a handler built from the change callback and that
 * value.
 */
package com.obtabex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * All inputs are fixed at construction, so the border only follows the assistant color captured
 * here.
 */
internal class AssistantMessageColorItem(
    private val items: List<FontColorOption>,
    private val assistantMessageColorArgb: Long,
    private val colors: GrabAiColors,
    private val onAssistantMessageColorChange: (Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list access throws.
        val color = items[index].argb
        // Selection needs exact Long equality: 0xFF2196F3 matches only 0xFF2196F3, so 0x802196F3,
        // which differs only in alpha, is not marked.
        val selected = color == assistantMessageColorArgb
        // A 28dp box with 14dp corners, half its size, is a circle, and clipping before background
        // keeps the fill inside it.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(color))
                .border(
                    width = 2.dp,
                    color = if (selected) colors.actionText else colors.panelBorder,
                    shape = RoundedCornerShape(14.dp),
                )
                .clickable(onClick = FontSettingsAssistantColorClick(onAssistantMessageColorChange, color)),
        )
    }
}
