/*
 * Renders one theme mode as a single-line label chip. When it equals the current mode, the chip is
 * filled and outlined in the selected colours; otherwise it is transparent with a panel border. A
 * tap passes that mode to the select callback through ThemeModeSelectAction.
 */
package com.obtabex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ThemeModeItemContent(
    private val items: List<GrabAiThemeMode>,
    private val selectedMode: GrabAiThemeMode,
    private val labels: Map<GrabAiThemeMode, String>,
    private val colors: GrabAiColors,
    private val onSelect: (GrabAiThemeMode) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val mode = items[index]
        val selected = mode == selectedMode
        // getValue throws NoSuchElementException for a mode without a label, so labels must
        // contain every mode in items.
        val localizedLabel = labels.getValue(mode)
        // Clip comes before background so that the fill takes the rounded 6 dp shape.
        val backgroundModifier = Modifier.defaultMinSize(minHeight = 48.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (selected) {
                    colors.selectedSurface
                } else {
                    Color.Transparent
                },
            )
        val borderModifier = backgroundModifier.border(
            width = 1.dp,
            color = if (selected) colors.selectedBorder else colors.panelBorder,
            shape = RoundedCornerShape(6.dp),
        )
        // Padding is applied after clickable, so the tap target covers the padded area as well as
        // the text.
        val clickableModifier = borderModifier
            .clickable(
                onClick = ThemeModeSelectAction(onSelect, mode),
            )
            .padding(horizontal = 9.dp, vertical = 5.dp)
        // A label too long for one line is cut with an ellipsis instead of making the chip taller.
        Text(
            text = localizedLabel,
            modifier = clickableModifier,
            color = if (selected) colors.actionText else colors.secondaryText,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
