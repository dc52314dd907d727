/*
 * Renders a Compose shell for extension panels on mobile: an overlay that shows open panels as
 * bottom sheets or as one full-screen sheet, a tool list card with one lazy-row item per launcher
 * panel, and launcher chips. Panel state lives with the caller and arrives as
 * MobilePanelShellState values; every user action goes back out through callbacks that receive the
 * affected panel, and nothing here holds state between compositions. Both the overlay and the tool
 * list first keep only launcherVisible panels, and the overlay then keeps only visible ones.
 * Status text and status color both come from stateCode through panelStatusText and
 * panelStatusColor, so chips, sheet headers and fallback bodies agree for a given code.
 */
package com.obtabex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Composes nothing unless at least one panel is both launcherVisible and visible. Otherwise it
 * picks the panels to show from the visible ones, measures the available width, and draws either
 * one full-screen sheet or a bottom-aligned row of sheets.
 */
@Composable
fun MobilePanelShellOverlay(
    copy: UiCopy,
    panels: List<MobilePanelShellState>,
    selectedPanelId: String?,
    onSelectPanel: (MobilePanelShellState) -> Unit,
    onOpenPanel: (MobilePanelShellState) -> Unit,
    onClosePanel: (MobilePanelShellState) -> Unit,
    onCollapsePanel: (MobilePanelShellState) -> Unit,
    onExpandPanel: (MobilePanelShellState) -> Unit,
    onToggleFullScreen: (MobilePanelShellState) -> Unit,
) {
    val launcherPanels = panels.filter { panel -> panel.launcherVisible }
    if (launcherPanels.isEmpty()) return
    // A panel can be listed in the launcher yet closed; with all of them closed the overlay
    // returns before composing BoxWithConstraints, so nothing covers the screen.
    if (launcherPanels.none { panel -> panel.visible }) return
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Wide screens show up to two panels side by side; narrow ones only the selected panel.
        val wideLayout = maxWidth >= 720.dp
        val visiblePanels = launcherPanels.filter { panel -> panel.visible }
        // Falls back to the first visible panel when selectedPanelId is null or matches none.
        // Example: visible ids a, b, c and selectedPanelId "z" gives a. On a wide layout the
        // selection is not used: shown is a and b even when c is selected.
        val selected = visiblePanels.firstOrNull { panel -> panel.panelId == selectedPanelId }
            ?: visiblePanels.firstOrNull()
        val shownPanels = if (wideLayout) {
            visiblePanels.take(2)
        } else {
            selected?.let { panel -> listOf(panel) } ?: emptyList()
        }
        // Only the first full-screen panel among those shown wins, and the other shown panels are
        // not drawn while it is up. On a narrow layout a full-screen panel that is not the
        // selected one is not considered.
        val fullScreenPanel = shownPanels.firstOrNull { panel -> panel.fullScreen }
        if (fullScreenPanel != null) {
            MobilePanelSheet(
                copy = copy,
                state = fullScreenPanel,
                fullScreen = true,
                onToggleFullScreen = onToggleFullScreen,
                onCollapsePanel = onCollapsePanel,
                onClosePanel = onClosePanel,
            )
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (shownPanels.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Each sheet gets weight 1f, so two sheets split the row width equally
                        // after the 8dp gap.
                        shownPanels.forEach { panel ->
                            MobilePanelSheet(
                                copy = copy,
                                state = panel,
                                fullScreen = false,
                                modifier = Modifier.weight(1f),
                                onToggleFullScreen = onToggleFullScreen,
                                onCollapsePanel = onCollapsePanel,
                                onClosePanel = onClosePanel,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bordered card with a header giving the panels label and a count, then either the empty-panel
 * text or a horizontal lazy row with one item per launcher panel. Both the count and the row
 * include closed panels, because the list filters only on launcherVisible.
 */
@Composable
fun MobilePanelToolList(
    copy: UiCopy,
    panels: List<MobilePanelShellState>,
    selectedPanelId: String?,
    onSelectPanel: (MobilePanelShellState) -> Unit,
    onOpenPanel: (MobilePanelShellState) -> Unit,
    onClosePanel: (MobilePanelShellState) -> Unit,
) {
    val colors = LocalGrabAiColors.current
    val launcherPanels = panels.filter { panel -> panel.launcherVisible }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.panelBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        color = colors.panelSurface,
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    copy.panels,
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    launcherPanels.size.toString(),
                    color = colors.mutedText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (launcherPanels.isEmpty()) {
                Text(
                    copy.emptyPanel,
                    color = colors.mutedText,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Uses the count-based items overload; the key lambda maps each panel to its
                    // panelId, and the item content receives the same filtered list, so each index
                    // refers to the same launcher panel as the key.
                    items(
                        launcherPanels.size,
                        PanelShellToolListKey({ panel -> (panel as MobilePanelShellState).panelId }, launcherPanels),
                        PanelShellToolListContentType(PanelShellToolListNoContentType, launcherPanels),
                    ) { index ->
                        PanelShellToolListItemContent(launcherPanels, copy, selectedPanelId, onSelectPanel, onOpenPanel, onClosePanel)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Chip for one panel: width held between 132 and 210dp with at least 48dp height, with background
 * and border colors switched by selected. It shows title, panelId and status text, each cut to one
 * ellipsized line.
 */
@Composable
internal fun MobilePanelLauncherChip(
    copy: UiCopy,
    state: MobilePanelShellState,
    selected: Boolean,
    onSelectPanel: (MobilePanelShellState) -> Unit,
    onOpenPanel: (MobilePanelShellState) -> Unit,
    onClosePanel: (MobilePanelShellState) -> Unit,
) {
    val colors = LocalGrabAiColors.current
    val statusColor = panelStatusColor(state.stateCode)
    // Clip comes before background so the fill follows the 7dp rounded shape, and the border uses
    // the same shape so the outline matches.
    val chipModifier = Modifier
        .widthIn(min = 132.dp, max = 210.dp)
        .heightIn(min = 48.dp)
        .clip(RoundedCornerShape(7.dp))
        .background(
            if (selected) colors.selectedSurface else colors.panelSurfaceAlt,
        )
        .border(
            1.dp,
            if (selected) colors.selectedBorder else colors.panelBorder,
            RoundedCornerShape(7.dp),
        )
    Column(
        modifier = chipModifier
            .clickable {
                // Selection is reported first on every click, then visibility toggles. So tapping
                // the chip of an open panel both selects it and closes it.
                onSelectPanel(state)
                if (state.visible) onClosePanel(state) else onOpenPanel(state)
            }
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            state.title,
            color = colors.primaryText,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            state.panelId,
            color = colors.secondaryText,
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            panelStatusText(copy, state),
            color = statusColor,
            style = MaterialTheme.typography.labelSmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * One panel sheet: a header with title, status and three actions, above a scrollable body.
 * Full-screen mode fills the parent with a 4dp inset; sheet mode applies the caller's modifier
 * with height held between 220 and 420dp.
 */
@Composable
private fun MobilePanelSheet(
    copy: UiCopy,
    state: MobilePanelShellState,
    fullScreen: Boolean,
    modifier: Modifier = Modifier,
    onClosePanel: (MobilePanelShellState) -> Unit,
    onCollapsePanel: (MobilePanelShellState) -> Unit,
    onToggleFullScreen: (MobilePanelShellState) -> Unit,
) {
    val colors = LocalGrabAiColors.current
    // The full-screen branch starts from a fresh Modifier, so any modifier passed by the caller,
    // such as the row weight, is dropped.
    val sheetModifier = if (fullScreen) {
        Modifier
            .fillMaxSize()
            .padding(4.dp)
    } else {
        modifier
            .fillMaxWidth()
            .heightIn(min = 220.dp, max = 420.dp)
    }
    Surface(
        modifier = sheetModifier
            .border(1.dp, colors.panelBorder, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        color = colors.panelSurface,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        state.title,
                        color = colors.primaryText,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        panelStatusText(copy, state),
                        color = panelStatusColor(state.stateCode),
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The label names the mode the tap switches to: bottomSheet while full screen,
                // fullScreen otherwise.
                PanelChromeAction(
                    text = if (fullScreen) copy.bottomSheet else copy.fullScreen,
                    onClick = { onToggleFullScreen(state) },
                )
                PanelChromeAction(
                    text = copy.collapse,
                    onClick = { onCollapsePanel(state) },
                )
                PanelChromeAction(
                    text = copy.close,
                    onClick = { onClosePanel(state) },
                )
            }
            // With fill true in full screen, the body takes all remaining height. In sheet mode
            // fill is false, so the body may be shorter than its share and the sheet can stay near
            // its 220dp minimum. verticalScroll lets longer bodies scroll inside the space they
            // get.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = fullScreen)
                    .verticalScroll(rememberScrollState()),
            ) {
                MobilePanelBody(state)
            }
        }
    }
}

/**
 * Chooses the body in a fixed order: a content document if present, else snapshot rows if any,
 * else a fallback with a heading and the panel message.
 */
@Composable
private fun MobilePanelBody(state: MobilePanelShellState) {
    val colors = LocalGrabAiColors.current
    val contentDocument = state.contentDocument
    if (contentDocument != null) {
        // The 420dp cap matches the sheet's maximum height in bottom-sheet mode.
        ExtensionPanelContentRenderer(contentDocument, Modifier.heightIn(max = 420.dp), false)
    } else if (state.snapshotRows.isNotEmpty()) {
        ExtensionPanelSnapshotRowsRenderer(state.snapshotRows)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                state.standardState.optString("title").ifBlank { state.stateCode },
                color = panelStatusColor(state.stateCode),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                state.message,
                color = colors.secondaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Text-only header action. defaultMinSize keeps a 48dp minimum height for the touch target. Clip
 * comes before clickable so the press indication stays within the rounded corners, and padding
 * comes after clickable so the padded area also takes taps.
 */
@Composable
private fun PanelChromeAction(
    text: String,
    onClick: () -> Unit,
) {
    val colors = LocalGrabAiColors.current
    Text(
        text,
        modifier = Modifier
            .defaultMinSize(minHeight = 48.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = colors.actionText,
        style = MaterialTheme.typography.labelSmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Maps the stateCode values offline, unavailable, empty, permission_denied, loading and mounted to
 * copy strings. For "empty" and for any unrecognized code it prefers the panel's own message.
 * Example: code "timeout" with a blank message yields copy.panelError.
 */
private fun panelStatusText(
    copy: UiCopy,
    panel: MobilePanelShellState,
): String {
    return when (panel.stateCode) {
        "offline" -> copy.offline
        "unavailable" -> copy.unavailable
        "empty" -> panel.message.ifBlank { copy.emptyPanel }
        "permission_denied" -> copy.permissionRequired
        "loading" -> copy.loading
        "mounted" -> copy.mounted
        else -> panel.message.ifBlank { copy.panelError }
    }
}

/**
 * Uses the same codes as panelStatusText. Offline, unavailable and empty share one color, and any
 * unrecognized code gets the color paired with the error-text path in panelStatusText.
 */
private fun panelStatusColor(code: String): Color {
    return when (code) {
        "offline", "unavailable", "empty" -> Color(0xFF64748B)
        "permission_denied" -> Color(0xFFB45309)
        "loading" -> Color(0xFF2563EB)
        "mounted" -> Color(0xFF15803D)
        else -> Color(0xFFB91C1C)
    }
}
