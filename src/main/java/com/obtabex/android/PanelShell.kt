/*
 * Turns component records and their optional JSON manifests into panel descriptors, then into
 * shell states for display. mobilePanelDescriptorsFromComponents runs first, and its descriptors
 * feed mobilePanelStates. That step merges each descriptor with a saved or default layout, a
 * lifecycle derived from the descriptor, and a status and message that runtime state can override.
 * mobilePanelApplyHostCommand applies one host event through the layout controller and builds a
 * fresh state that assumes a live connection.
 */
package com.obtabex.android

import org.json.JSONArray
import org.json.JSONObject

fun mobilePanelDescriptorsFromComponents(
    components: List<ComponentRecord>,
    manifests: Map<String, JSONObject?> = emptyMap(),
): List<MobilePanelDescriptor> {
    // Blank component ids are dropped. associateBy then collapses duplicate panel ids: when two
    // components declare the same panelId, the later descriptor wins but keeps the earlier one's
    // position in the list.
    return components
        .filter { it.componentId.isNotBlank() }
        .flatMap { component ->
            val declaredPanels = manifestPanelDescriptors(component, manifests[component.componentId])
            // The single fallback panel, keyed by the component id, appears only when the manifest
            // is missing or yields no usable panels.
            declaredPanels.ifEmpty {
                listOf(
                    MobilePanelDescriptor(
                        componentId = component.componentId,
                        panelId = component.componentId,
                        title = component.displayName.ifBlank { component.componentId },
                        installed = component.installed,
                        loaded = component.loaded,
                        errorMessage = componentErrorMessage(component),
                    )
                )
            }
        }
        .associateBy { it.panelId }
        .values
        .toList()
}

fun mobilePanelStates(
    descriptors: List<MobilePanelDescriptor>,
    layouts: ExtensionPanelLayouts,
    connected: Boolean,
    targetBaseOnline: Boolean,
    runtimeStates: Map<String, ExtensionPanelRuntimeState> = emptyMap(),
): List<MobilePanelShellState> {
    // Runtime state overrides in layers: a full standardState replaces everything; otherwise its
    // status and its non-blank message each override the computed value separately.
    return descriptors.map { descriptor ->
        val runtimeState = runtimeStates[descriptor.panelId]
        // A descriptor with no saved layout gets default layout values, so every descriptor still
        // produces a state.
        val layoutState = layouts.layoutFor(descriptor.componentId, descriptor.panelId)
            ?: ExtensionPanelLayoutState.defaults(descriptor.componentId, descriptor.panelId)
        val lifecycle = lifecycleFor(descriptor)
        MobilePanelShellState(
            descriptor = descriptor,
            layout = layoutState,
            lifecycle = lifecycle,
            standardState = runtimeState?.standardState ?: panelStandardState(
                runtimeState?.status ?: panelStateCodeFor(
                    descriptor = descriptor,
                    lifecycle = lifecycle,
                    connected = connected,
                    targetBaseOnline = targetBaseOnline,
                ),
                runtimeState?.message?.takeIf { it.isNotBlank() }
                    ?: panelMessageFor(
                        descriptor = descriptor,
                        lifecycle = lifecycle,
                        connected = connected,
                        targetBaseOnline = targetBaseOnline,
                    ),
            ),
            contentDocument = runtimeState?.contentDocument,
            snapshotRows = runtimeState?.snapshotRows.orEmpty(),
        )
    }
}

fun mobilePanelApplyHostCommand(
    controller: ExtensionPanelLayoutController,
    descriptor: MobilePanelDescriptor,
    event: JSONObject,
): MobilePanelShellState? {
    // A null result from the controller means no state is returned. Otherwise the state is rebuilt
    // with status "empty", connected and online assumed, and no runtime state consulted.
    return applyPanelHostCommand(controller, descriptor.componentId, event)?.let { nextLayout ->
        MobilePanelShellState(
            descriptor = descriptor,
            layout = nextLayout,
            lifecycle = lifecycleFor(descriptor),
            standardState = panelStandardState(
                "empty",
                panelMessageFor(
                    descriptor = descriptor,
                    lifecycle = lifecycleFor(descriptor),
                    connected = true,
                    targetBaseOnline = true,
                ),
            ),
        )
    }
}

private fun manifestPanelDescriptors(
    component: ComponentRecord,
    manifest: JSONObject?,
): List<MobilePanelDescriptor> {
    // A manifest that is null or has no "panels" array yields no descriptors, which triggers the
    // caller's fallback panel.
    val panelsJson = manifest?.optJSONArray("panels") ?: return emptyList()
    val descriptors = mutableListOf<MobilePanelDescriptor>()
    for (index in 0 until panelsJson.length()) {
        // Entries that are not objects, or whose trimmed panelId is blank, are skipped rather than
        // failing the whole list.
        val item = panelsJson.optJSONObject(index) ?: continue
        val panelId = item.optString("panelId").trim()
        if (panelId.isBlank()) {
            continue
        }
        // The title falls back from the entry's displayName to the component's name, then to the
        // panel id. Installed, loaded and error come from the component, so all panels of one
        // component share them.
        descriptors += MobilePanelDescriptor(
            componentId = component.componentId,
            panelId = panelId,
            title = item.optString("displayName").ifBlank { component.displayName.ifBlank { panelId } },
            installed = component.installed,
            loaded = component.loaded,
            errorMessage = componentErrorMessage(component),
        )
    }
    return descriptors
}

/**
 * An empty string means no error, and a missing package takes precedence over an ERROR lifecycle
 * state.
 */
private fun componentErrorMessage(component: ComponentRecord): String {
    return when {
        component.missing -> "Panel package missing"
        component.lifecycleState.equals("ERROR", ignoreCase = true) -> "Panel error"
        else -> ""
    }
}

private fun lifecycleFor(
    descriptor: MobilePanelDescriptor,
): MobilePanelLifecycle {
    // Error is checked first, so a loaded component that has an error message is reported as
    // Error.
    return when {
        descriptor.errorMessage.isNotBlank() -> MobilePanelLifecycle.Error
        descriptor.loaded -> MobilePanelLifecycle.Loaded
        descriptor.installed -> MobilePanelLifecycle.NotLoaded
        else -> MobilePanelLifecycle.Unavailable
    }
}

private fun panelStateCodeFor(
    descriptor: MobilePanelDescriptor,
    lifecycle: MobilePanelLifecycle,
    connected: Boolean,
    targetBaseOnline: Boolean,
): String {
    // Connectivity is checked before errors, so a disconnected panel reports "offline". A loaded,
    // error-free, connected panel reports "empty".
    return when {
        !connected || !targetBaseOnline -> "offline"
        lifecycle == MobilePanelLifecycle.Loading -> "loading"
        lifecycle == MobilePanelLifecycle.Error || descriptor.errorMessage.isNotBlank() -> "error"
        lifecycle == MobilePanelLifecycle.Loaded -> "empty"
        else -> "unavailable"
    }
}

private fun panelMessageFor(
    descriptor: MobilePanelDescriptor,
    lifecycle: MobilePanelLifecycle,
    connected: Boolean,
    targetBaseOnline: Boolean,
): String {
    // Unlike the status code, the error is checked first here. For example, a disconnected panel
    // with a missing package gets status "offline" but message "Panel package missing".
    return when {
        descriptor.errorMessage.isNotBlank() -> descriptor.errorMessage
        !connected -> "No connection"
        !targetBaseOnline -> "Base offline"
        lifecycle == MobilePanelLifecycle.NotLoaded -> "Component not loaded"
        lifecycle == MobilePanelLifecycle.Loading -> "Loading"
        lifecycle == MobilePanelLifecycle.Loaded -> "No panel content"
        else -> "Panel unavailable"
    }
}
