/*
 * Keeps the current panel layouts in memory and turns panel actions into new layout states,
 * passing the whole set to onPersist after each change. Every action except focus goes through
 * update, which fetches the stored or default state, applies a change and hands the result to put
 * for storing and persisting; restore swaps the set without persisting.
 */
package com.obtabex.android

/**
 * Controller for storing and modifying Extension Panel Layouts.
 */
class ExtensionPanelLayoutController constructor(
    initialLayouts: ExtensionPanelLayouts = ExtensionPanelLayouts.empty(),
    private val onPersist: (ExtensionPanelLayouts) -> Unit = {},
) {
    private var currentLayouts: ExtensionPanelLayouts = initialLayouts

    fun layouts(): ExtensionPanelLayouts = currentLayouts

    // Does not call onPersist; a null argument leaves an empty set.
    fun restore(layouts: ExtensionPanelLayouts?) {
        currentLayouts = layouts ?: ExtensionPanelLayouts.empty()
    }

    // Never returns null: a panel with nothing stored gets closed, collapsed, undocked defaults at
    // the default size, and these are not stored until an action runs.
    fun layoutFor(componentId: String, panelId: String): ExtensionPanelLayoutState {
        return currentLayouts.layoutFor(componentId, panelId) ?: ExtensionPanelLayoutState.defaults(componentId, panelId)
    }

    fun put(componentId: String, panelId: String, layout: ExtensionPanelLayoutState): ExtensionPanelLayoutState {
        // Rebinding rebuilds the state under the given ids, so a layout built for another panel is
        // stored under these ids and its values are clamped again.
        val next = layout.withPanel(componentId, panelId)
        currentLayouts = currentLayouts.withPanel(componentId, panelId, next)
        onPersist(currentLayouts)
        return next
    }

    fun open(componentId: String, panelId: String): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(opened = true, collapsed = false) }

    fun close(componentId: String, panelId: String): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(opened = false, collapsed = true) }

    // Keeps the panel open but collapsed; close instead sets opened to false, which the state
    // turns into collapsed on its own.
    fun collapse(componentId: String, panelId: String): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(opened = true, collapsed = true) }

    fun expand(componentId: String, panelId: String): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(opened = true, collapsed = false) }

    fun dock(componentId: String, panelId: String, docked: Boolean): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(opened = true, collapsed = false, docked = docked) }

    fun move(componentId: String, panelId: String, offsetX: Double, offsetY: Double): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(offsetX = offsetX, offsetY = offsetY) }

    // Adds to the current offset, and the state then clamps the sum, so 8000.0 plus 500.0 stores
    // 8192.0; on a docked panel the offsets stay 0.0 whatever the delta.
    fun moveBy(componentId: String, panelId: String, deltaX: Double, deltaY: Double): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(offsetX = it.offsetX + deltaX, offsetY = it.offsetY + deltaY) }

    fun resize(componentId: String, panelId: String, width: Double, height: Double): ExtensionPanelLayoutState =
        update(componentId, panelId) { it.withChrome(width = width, height = height) }

    // Only reads; nothing is stored or persisted.
    fun focus(componentId: String, panelId: String): ExtensionPanelLayoutState =
        layoutFor(componentId, panelId)

    fun reset(): ExtensionPanelLayouts {
        currentLayouts = ExtensionPanelLayouts.empty()
        onPersist(currentLayouts)
        return currentLayouts
    }

    private fun update(
        componentId: String,
        panelId: String,
        transform: (ExtensionPanelLayoutState) -> ExtensionPanelLayoutState,
    ): ExtensionPanelLayoutState {
        val current = layoutFor(componentId, panelId).withPanel(componentId, panelId)
        return put(componentId, panelId, transform(current))
    }
}
