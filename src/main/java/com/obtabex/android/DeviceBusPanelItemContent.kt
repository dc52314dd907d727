/*
 * Renders one paired-base row for a lazy list by looking up the base at an index and wrapping
 * DeviceBusPanelBody in a rounded, bordered surface whose border colour shows whether that base is
 * the current room.
 */
package com.obtabex.android

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeviceBusPanelItemContent(private val items: List<PairedBase>, private val currentRoomId: String, private val colors: GrabAiColors, private val onSelectBase: (PairedBase) -> Unit, private val copy: UiCopy, private val agents: List<RelayMember>, private val onDeleteBase: (PairedBase) -> Unit, private val selectedAgentId: String, private val onSelectAgent: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val base = items[i]
        // Selection compares room ids only, so any base sharing currentRoomId shows as selected,
        // even if there are several.
        val selected = base.roomId == currentRoomId
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (selected) colors.selectedBorder else colors.panelBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            color = colors.panelSurface,
        ) {
            // The selected flag and all callbacks pass straight through to the body, because the
            // surface itself takes no clicks.
            DeviceBusPanelBody(onSelectBase, base, copy, colors, selected, agents, onDeleteBase, selectedAgentId, onSelectAgent)
        }
    }
}
