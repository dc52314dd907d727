/*
 * Compose building blocks for the session rail, transcript entries, the components pane, paired
 * base cards, agent targets and relay room members. Each one draws only the values passed to it
 * and sends every action back through its callbacks. The only state held here is each transcript
 * entry's own expanded and copied flags. Colours come from LocalGrabAiColors, except in
 * DeviceBusPanelBody, which is given them. Selected items switch both surface and border to the
 * selected pair, and the secondary lines join their non-blank parts with " · ".
 */
package com.obtabex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One message colour a swatch can set, as an ARGB value.
 */
data class FontColorOption(val argb: Long)

/**
 * Compares deviceId alone, so role and name play no part. A device listed under two roles matches
 * in both entries.
 */
internal fun RelayMember.isSelfDevice(selfDeviceId: String): Boolean = deviceId == selfDeviceId

/**
 * Small busy indicator shown beside a session that is working. It is a still arc: an endless
 * animation would keep the frame clock busy for as long as the session works.
 */
@Composable
internal fun WorkingSpinner() {
    // Read from the composition local, so the spinner takes the accent colour of whichever theme
    // encloses it.
    val colors = LocalGrabAiColors.current
    // The lambda overload reads progress at draw time. A constant 0.75f draws three quarters of
    // the ring and never starts an animation.
    CircularProgressIndicator(
        progress = { 0.75f },
        modifier = Modifier.size(14.dp),
        color = colors.accent,
        strokeWidth = 2.dp,
    )
}

/**
 * One session in the conversation rail. Wake, kill and delete are admin actions: without
 * canManageSessions they report onBlockedAction instead.
 */
@Composable
internal fun RailSessionChip(
    copy: UiCopy,
    session: SessionRecord,
    selected: Boolean,
    working: Boolean,
    onSelect: () -> Unit,
    canManageSessions: Boolean,
    baseOnline: Boolean,
    onWake: () -> Unit,
    onKill: () -> Unit,
    onDelete: () -> Unit,
    onBlockedAction: () -> Unit,
) {
    val colors = LocalGrabAiColors.current
    // clip comes before background and border so both follow the card shape. clickable comes
    // before padding, so the padded edge is also tappable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GrabAiShapes.card)
            .background(if (selected) colors.selectedSurface else colors.panelSurface)
            .border(1.dp, if (selected) colors.selectedBorder else colors.panelBorder, GrabAiShapes.card)
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the name whatever width the spinner and badge leave, so a long name
            // is cut with an ellipsis instead of pushing the badge off the row.
            Text(
                text = session.displayName(),
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (working) {
                WorkingSpinner()
            }
            Text(
                text = session.statusBadge(),
                color = session.statusColor(),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        // Joins the CLI label with at most one offline note. Blank parts are filtered out, so an
        // online session shows only the CLI label with no trailing separator.
        Text(
            text = listOf(
                session.cli.displayCli(),
                when {
                    // The base check comes first. When the base and the session agent are both
                    // offline, only baseOffline is shown.
                    !baseOnline || !session.baseOnline -> copy.baseOffline
                    !session.sessionAgentOnline -> copy.sessionOffline
                    else -> ""
                },
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Wake and kill appear only while the base is online and the session allows the
            // action. They are still shown to non-admins, but the tap goes to onBlockedAction.
            if (baseOnline && session.canWake()) {
                TextButton(onClick = if (canManageSessions) onWake else onBlockedAction) {
                    Text(copy.wakeSession, color = colors.actionText)
                }
            }
            if (baseOnline && session.canTerminate()) {
                TextButton(onClick = if (canManageSessions) onKill else onBlockedAction) {
                    Text(copy.killCurrent, color = colors.warningText)
                }
            }
            // Delete does not depend on baseOnline or on the session's state, so this button is
            // shown on every chip.
            TextButton(onClick = if (canManageSessions) onDelete else onBlockedAction) {
                Text(copy.deleting, color = colors.dangerText)
            }
        }
    }
}

/**
 * One transcript entry. The user's entries sit on the right in the input colour, the assistant's
 * on the left in the output colour, system lines in the muted colour. Long text starts collapsed;
 * code blocks are drawn in monospace on their own surface.
 */
@Composable
internal fun SessionConversationEntry(
    entry: SessionConversationEntryData,
    copy: UiCopy,
    messageFontSizeSp: Float,
    userMessageColor: Color,
    assistantMessageColor: Color,
) {
    val colors = LocalGrabAiColors.current
    val clipboard = LocalClipboardManager.current
    // Both flags are keyed on entry, so a different entry starts collapsed and not copied, even if
    // this composable stays in the same slot.
    var expanded by remember(entry) { mutableStateOf(false) }
    var copied by remember(entry) { mutableStateOf(false) }
    // display depends on expanded, while expandable is worked out from the full text. This keeps
    // the toggle visible after the entry is expanded.
    val display = transcriptDisplayText(entry.text, expanded)
    val expandable = shouldCollapseTranscriptText(entry.text)
    val user = entry.speaker == SessionSpeaker.User
    // The when covers all three speakers. Adding a speaker value fails to compile until it is
    // given a colour here.
    val textColor = when (entry.speaker) {
        SessionSpeaker.User -> userMessageColor
        SessionSpeaker.Assistant -> assistantMessageColor
        SessionSpeaker.System -> colors.mutedText
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (user) Alignment.End else Alignment.Start,
    ) {
        // Only user entries get the bubble background, with 12.dp side padding against 2.dp for
        // the others.
        Column(
            modifier = Modifier
                .clip(GrabAiShapes.card)
                .background(if (user) colors.userBubble else Color.Transparent)
                .padding(horizontal = if (user) 12.dp else 2.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Segments are split from the text returned for the current expanded state, not from
            // entry.text. A collapsed entry therefore lays out only what transcriptDisplayText
            // returned.
            transcriptTextSegments(display.text).forEach { segment ->
                if (segment.codeBlock) {
                    // softWrap = false with horizontalScroll keeps code lines unbroken and scrolls
                    // them sideways. Each block gets its own scroll state from the
                    // rememberScrollState call inside the loop.
                    Text(
                        text = segment.text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(GrabAiShapes.chip)
                            .background(colors.codeBlockSurface)
                            .horizontalScroll(rememberScrollState())
                            .padding(8.dp),
                        color = textColor,
                        fontSize = messageFontSizeSp.sp,
                        fontFamily = FontFamily.Monospace,
                        softWrap = false,
                    )
                } else {
                    // The line height is 1.35 times the font size. At 16sp, for example, lines are
                    // 21.6sp apart.
                    Text(
                        text = segment.text,
                        color = textColor,
                        fontSize = messageFontSizeSp.sp,
                        lineHeight = (messageFontSizeSp * 1.35f).sp,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (expandable) {
                TextButton(onClick = { expanded = !expanded }) {
                    Text(if (expanded) copy.collapse else copy.expand, color = colors.actionText, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Copies the full entry.text even while the entry is collapsed. copied then stays true
            // until the entry changes.
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(entry.text))
                    copied = true
                },
            ) {
                Text(if (copied) copy.copiedMessage else copy.copyMessage, color = colors.mutedText, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// One component of the components pane: name, then id, version and load state.
@Composable
internal fun ComponentItem(
    copy: UiCopy,
    component: ComponentRecord,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val colors = LocalGrabAiColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GrabAiShapes.card)
            .background(if (selected) colors.selectedSurface else colors.panelSurface)
            .border(1.dp, if (selected) colors.selectedBorder else colors.panelBorder, GrabAiShapes.card)
            .clickable(onClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A blank display name falls back to the component id, so the title line always shows
        // something when the id is set.
        Text(
            text = component.displayName.ifBlank { component.componentId },
            color = colors.primaryText,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank id, version or status parts are dropped before joining. A missing component turns
        // the whole line to the warning colour.
        Text(
            text = listOf(component.componentId, component.version, componentStatusLabel(copy, component))
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            color = if (component.missing) colors.warningText else colors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The body of one paired base card.
 */
@Composable
internal fun DeviceBusPanelBody(
    onSelectBase: (PairedBase) -> Unit,
    base: PairedBase,
    copy: UiCopy,
    colors: GrabAiColors,
    baseSelected: Boolean,
    agents: List<RelayMember>,
    onDeleteBase: (PairedBase) -> Unit,
    selectedAgentId: String,
    onSelectAgent: (String) -> Unit,
) {
    // Builds a new DeviceBusPanelBaseContent on every recomposition and draws it at once. The
    // arguments are positional, so their order must match that class's parameters.
    DeviceBusPanelBaseContent(
        onSelectBase,
        base,
        copy,
        colors,
        baseSelected,
        agents,
        onDeleteBase,
        selectedAgentId,
        onSelectAgent,
    ).Content()
}

// One online Base under the selected paired base; tapping it makes it the target.
@Composable
internal fun AgentTargetRow(
    copy: UiCopy,
    agent: RelayMember,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val colors = LocalGrabAiColors.current
    // heightIn(min = 48.dp) keeps the row at least 48dp tall however small the text is. An
    // unselected row has a hairline border instead of a panel border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(GrabAiShapes.chip)
            .background(if (selected) colors.selectedSurface else Color.Transparent)
            .border(1.dp, if (selected) colors.selectedBorder else colors.hairline, GrabAiShapes.chip)
            .clickable(onClick = onSelect)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Takes the remaining width so the status label keeps its size. A blank device name shows
        // the device id instead.
        Text(
            text = agent.deviceName.ifBlank { agent.deviceId },
            modifier = Modifier.weight(1f),
            color = colors.primaryText,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The label and its colour both follow agent.online, so an offline agent shows
        // copy.offline in the muted colour.
        Text(
            text = if (agent.online) copy.onlineMembers else copy.offline,
            color = if (agent.online) colors.successText else colors.mutedText,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * One member of the relay room. An admin sees a remove button on every member but itself; it is
 * disabled while busy.
 */
@Composable
internal fun OnlineMemberChip(
    copy: UiCopy,
    member: RelayMember,
    selected: Boolean,
    isSelf: Boolean,
    selfAdmin: Boolean,
    busy: Boolean,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = LocalGrabAiColors.current
    Column(
        modifier = Modifier
            .defaultMinSize(minWidth = 96.dp)
            .clip(GrabAiShapes.chip)
            .background(if (selected) colors.selectedSurface else colors.panelSurface)
            .border(1.dp, if (selected) colors.selectedBorder else colors.panelBorder, GrabAiShapes.chip)
            .clickable(onClick = onSelect)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The chip for this device has a semi-bold name, so it stands out among the room members.
        Text(
            text = member.deviceName.ifBlank { member.deviceId },
            color = colors.primaryText,
            fontWeight = if (isSelf) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Both parts are always chosen, one from each pair, so no blank filter is needed before
        // joining.
        Text(
            text = listOf(
                if (member.admin) copy.adminShort else copy.userShort,
                if (member.online) copy.onlineMembers else copy.offline,
            ).joinToString(" · "),
            color = if (member.online) colors.successText else colors.mutedText,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
        // Needs both conditions: this device is an admin and the chip belongs to another member.
        // No chip ever offers removing this device itself.
        if (selfAdmin && !isSelf) {
            TextButton(onClick = onRemove, enabled = !busy) {
                Text(copy.removeMember, color = colors.dangerText, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Placeholder chip for a room with no members.
@Composable
internal fun EmptyMemberChip() {
    val colors = LocalGrabAiColors.current
    // Unlike the member chips, which size to their content, this one has a fixed 48dp height and a
    // hairline border with no background.
    Box(
        modifier = Modifier
            .height(48.dp)
            .defaultMinSize(minWidth = 96.dp)
            .clip(GrabAiShapes.chip)
            .border(1.dp, colors.hairline, GrabAiShapes.chip),
        contentAlignment = Alignment.Center,
    ) {
        Text("—", color = colors.mutedText, style = MaterialTheme.typography.labelMedium)
    }
}
