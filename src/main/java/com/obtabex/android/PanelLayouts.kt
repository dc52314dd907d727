/*
 * Routes panel host command events to the matching ExtensionPanelLayoutController call and returns
 * the layout state that call produces.
 */
package com.obtabex.android

import org.json.JSONObject

const val PANEL_LAYOUTS_SCHEMA = "grab-ai.windows-client.panel-layouts.v1"

fun applyPanelHostCommand(
    controller: ExtensionPanelLayoutController,
    componentId: String,
    event: JSONObject
): ExtensionPanelLayoutState? {
    // The result is null when panelId is blank or the type is unrecognized. For a docked command
    // with no docked key, the value defaults to true.
    val panelId = event.optString("panelId").trim()
    if (panelId.isBlank()) return null
    return when (event.optString("type").trim()) {
        "host.panel.opened" -> controller.open(componentId, panelId)
        "host.panel.expanded" -> controller.expand(componentId, panelId)
        "host.panel.collapsed" -> controller.collapse(componentId, panelId)
        "host.panel.focused" -> controller.focus(componentId, panelId)
        "host.panel.docked" -> controller.dock(componentId, panelId, event.optBoolean("docked", true))
        "host.panel.closed" -> controller.close(componentId, panelId)
        else -> null
    }
}
