/*
 * Draws one rounded chip of a horizontal session strip, taking the record at a given index from
 * the list held by the instance. Its look depends on comparing the record's id with the selected
 * and working ids. A tap reports the id through onSelect and a long press through onDelete. The
 * CLI icon appears only when cliIconRes returns a resource.
 */
package com.obtabex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Built once with the whole list and its callbacks. invoke reads items[index], so the index must
 * lie within the list or an IndexOutOfBoundsException is thrown.
 */
class SessionStripItem(
    private val items: List<SessionRecord>,
    private val selectedSessionId: String?,
    private val workingSessionId: String?,
    private val onDelete: (String) -> Unit,
    private val onSelect: (String) -> Unit,
) {
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Selected and working are checked separately, so one chip can be dark and show the
        // spinner at the same time.
        val selected = item.id == selectedSessionId
        val working = item.id == workingSessionId
        // Height is fixed at 48dp and width is at least 96dp, growing with the content beyond
        // that. The 24dp corner radius is half the height, so the ends are fully round. clip comes
        // before background so the fill follows those corners.
        Box(
            modifier = Modifier
                .height(48.dp)
                .defaultMinSize(minWidth = 96.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (selected) Color(0xFF111827) else Color(0xFFF1F5F9))
                .border(
                    width = 1.dp,
                    color = if (selected) Color(0xFF111827) else Color(0xFFD7DEE8),
                    shape = RoundedCornerShape(24.dp),
                )
                // Tap selects the session, long press deletes it.
                .combinedClickable(
                    onClick = { onSelect(item.id) },
                    onLongClick = { onDelete(item.id) },
                )
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // When there is no icon resource, the row holds only the name and any spinner.
                // Unselected chips draw the icon at 70% opacity.
                val iconRes = item.cli.cliIconRes()
                if (iconRes != null) {
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = item.cli.displayCli(),
                        modifier = Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        alpha = if (selected) 1f else 0.7f,
                    )
                }
                // A long name is cut to one line ending in an ellipsis.
                Text(
                    text = item.displayName(),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (selected) Color.White else Color(0xFF334155),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (working) {
                    WorkingSpinner()
                }
            }
        }
    }
}
