/*
 * Derives the display flags for one mobile panel from its descriptor, layout state and
 * standard-state JSON. Every derived property is computed once at construction, so a copy made
 * with changed inputs recomputes all of them.
 */
package com.obtabex.android

import org.json.JSONObject

data class MobilePanelShellState(
    val descriptor: MobilePanelDescriptor,
    val layout: ExtensionPanelLayoutState,
    val lifecycle: MobilePanelLifecycle,
    val standardState: JSONObject,
    val contentDocument: ExtensionPanelContentDocument? = null,
    val snapshotRows: List<ExtensionPanelSnapshotRow> = emptyList()
) {
    val componentId: String = descriptor.componentId
    val panelId: String = descriptor.panelId
    val title: String = descriptor.title.ifBlank { descriptor.panelId }
    val opened: Boolean = layout.opened
    val collapsed: Boolean = layout.collapsed
    val docked: Boolean = layout.docked
    val visible: Boolean = opened && !collapsed
    val launcherVisible: Boolean = descriptor.loaded || opened
    val message: String = standardState.optString("message")
    /**
     * Falls back to the "code" key when "state" is missing or blank.
     */
    val stateCode: String = standardState.optString("state").ifBlank { standardState.optString("code") }
    val fullScreen: Boolean = docked
    /**
     * A docked panel is full screen. An undocked panel is a bottom sheet only while it is opened
     * and not collapsed.
     */
    val bottomSheet: Boolean = visible && !docked
}
