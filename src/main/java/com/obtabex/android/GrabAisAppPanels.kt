package com.obtabex.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The panels of the loaded components: the launcher and the sheets. Each chip and sheet action is
 * a host command applied through the host bridge, which writes the layout controller (persisted in
 * the preferences) and emits the panel events. Panels mounted in the action runtime give their
 * state to mobilePanelStates and render their content, with its actions, below the sheets.
 */
@Composable
internal fun PanelsPane(
    copy: UiCopy,
    components: MutableState<List<ComponentRecord>>,
    componentManifestCache: MutableState<Map<String, JSONObject?>>,
    panelLayoutController: ExtensionPanelLayoutController,
    panelLayouts: MutableState<ExtensionPanelLayouts>,
    panelHostBridge: AndroidClientHostBridge,
    panelRuntime: ExtensionPanelActionRuntime,
    selectedPanelId: MutableState<String?>,
    connected: Boolean,
    targetBaseOnline: Boolean,
) {
    // Bumped after a runtime action, so the mounted panels' states are read again.
    val runtimeRevision = remember { mutableStateOf(0) }
    runtimeRevision.value
    val runtimeStates = panelRuntime.mountedPanelIds().mapNotNull { panelRuntime.readState(it) }.associateBy { it.panelId }
    val panels = mobilePanelStates(
        mobilePanelDescriptorsFromComponents(components.value, componentManifestCache.value),
        panelLayouts.value,
        connected,
        targetBaseOnline,
        // The sheet shows a mounted panel's state; its content renders below, where actions run.
        runtimeStates.mapValues { (_, state) -> state.copy(contentDocument = null, snapshotRows = emptyList()) },
    )
    val command: (MobilePanelShellState, String, Boolean?) -> Unit = { panel, type, docked ->
        panelHostBridge.applyPanelHostCommand(panel.componentId, panelHostCommandEvent(panel.panelId, type, docked))
        panelLayouts.value = panelLayoutController.layouts()
    }
    val select: (MobilePanelShellState) -> Unit = { panel ->
        selectedPanelId.value = panel.panelId
        command(panel, "host.panel.focused", null)
    }
    val open: (MobilePanelShellState) -> Unit = { panel ->
        command(panel, if (panel.opened) "host.panel.expanded" else "host.panel.opened", null)
    }
    val close: (MobilePanelShellState) -> Unit = { panel -> command(panel, "host.panel.closed", null) }
    val collapse: (MobilePanelShellState) -> Unit = { panel -> command(panel, "host.panel.collapsed", null) }
    val toggleFullScreen: (MobilePanelShellState) -> Unit = { panel -> command(panel, "host.panel.docked", !panel.docked) }

    // The tool list hands its last callback to each chip as the action of a tap on an open chip.
    MobilePanelToolList(copy, panels, selectedPanelId.value, select, open, close)
    // A full-screen sheet fills the screen's height, which the scrolling column leaves unbounded.
    val fullScreen = panels.any { it.visible && it.fullScreen }
    Box(if (fullScreen) Modifier.height(LocalConfiguration.current.screenHeightDp.dp) else Modifier) {
        MobilePanelShellOverlay(copy, panels, selectedPanelId.value, select, open, close, collapse, open, toggleFullScreen)
    }
    panels.filter { it.visible }.forEach { panel ->
        runtimeStates[panel.panelId]?.let { state ->
            ExtensionPanelRuntimeStateRenderer(panelRuntime, panel.panelId, state, onResult = { runtimeRevision.value += 1 })
        }
    }
}
