/*
 * Renders one paired base as a Compose card with a title row holding its name, online status and a
 * delete button, then a role line, then the base's online agents but only while the base is
 * selected. The class keeps the base, selection state and callbacks as constructor values, and
 * Content reads them on each composition. Callbacks are wrapped in action objects that pair each
 * callback with the base or agent it targets.
 */
package com.obtabex.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class DeviceBusPanelBaseContent(
    private val onSelectBase: (PairedBase) -> Unit,
    private val base: PairedBase,
    private val copy: UiCopy,
    private val colors: GrabAiColors,
    private val baseSelected: Boolean,
    private val agents: List<RelayMember>,
    private val onDeleteBase: (PairedBase) -> Unit,
    private val selectedAgentId: String,
    private val onSelectAgent: (String) -> Unit,
) {
    @Composable
    fun Content() {
    // Tapping anywhere on the card selects this base, and because clickable comes before padding,
    // the padded edge is part of the tap area.
    Column(Modifier.clickable(onClick = SelectBaseAction(onSelectBase, base)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Falls back to the room id when the base has no name
            Text(base.baseName.ifBlank { base.roomId }, color = colors.primaryText, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The fixed 48dp height matches the outer row's minimum, so the delete box below gets
            // a full-height touch target.
            Row(Modifier.height(48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (base.online) copy.onlineMembers else copy.offline, color = if (base.online) colors.successText else colors.mutedText, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                // defaultMinSize keeps the tap target at least 48dp wide even for a short label,
                // and clip runs before clickable so the ripple follows the rounded corners.
                Box(modifier = Modifier.height(48.dp).defaultMinSize(minWidth = 48.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = DeleteBaseAction(onDeleteBase, base)).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
                    Text(copy.deleteDevice, color = colors.dangerText, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
        Text(if (base.admin) copy.adminShort else copy.userShort, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
        // Only the selected base lists agents, and an empty list shows the no-members message in
        // place of the header.
        if (baseSelected) {
            if (agents.isEmpty()) {
                Text(copy.noOnlineMembers, color = colors.mutedText, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(copy.onlineMembers, color = colors.secondaryText, style = MaterialTheme.typography.labelSmall)
                // A row is marked selected when its deviceId equals selectedAgentId, so rows
                // sharing an id would all be marked.
                agents.forEach { agent ->
                    AgentTargetRow(copy, agent, agent.deviceId == selectedAgentId, SelectAgentAction(onSelectAgent, agent))
                }
            }
        }
    }
}
}
