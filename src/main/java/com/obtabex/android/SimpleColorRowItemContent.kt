/*
 * Draws each ARGB colour from the list as a small round swatch. The entry equal to the selected
 * colour gets a thick action-text outline and the others a thin panel border. Taps are handled by
 * a SimpleColorRowSelect built from the callback and that colour.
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

internal class SimpleColorRowItemContent(
    private val items: List<Long>,
    private val selectedColorArgb: Long,
    private val colors: GrabAiColors,
    private val onSelect: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val colorArgb = items[index]
        // Selection is exact value equality, so if a colour appears twice in the list, both
        // swatches show as selected.
        val selected = colorArgb == selectedColorArgb
        // A 28 dp square clipped to a 14 dp corner radius becomes a circle. The border reuses the
        // same shape so that it follows that edge.
        val swatchModifier = Modifier.size(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(colorArgb))
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) {
                    colors.actionText
                } else {
                    colors.panelBorder
                },
                shape = RoundedCornerShape(14.dp),
            )
        Box(
            modifier = swatchModifier.clickable(onClick = SimpleColorRowSelect(onSelect, colorArgb)),
        )
    }
}
