/*
 * Keeps a registry of panel instances keyed by trimmed panel id, reads their render state, and
 * dispatches actions to them by reflection. mount stores an instance; readState, readContent and
 * invokeAction then look it up and return null for an unknown id. unmount drops the instance, so
 * later lookups return null. Every public method synchronizes on the runtime, so map changes and
 * calls into panels never overlap.
 */
package com.obtabex.android

class ExtensionPanelActionRuntime {
    /**
     * The linked map keeps mount order, so mountedPanelIds lists ids oldest first; remounting an
     * existing id replaces the instance but keeps its original position.
     */
    private val mountedTargets = linkedMapOf<String, ExtensionPanelMountedActionTarget>()

    @Synchronized
    fun mount(panelId: String, instance: Any): ExtensionPanelMountedActionTarget {
        // The id is trimmed here and at every lookup, so " a " and "a" address the same panel.
        val target = ExtensionPanelMountedActionTarget(panelId.trim(), instance)
        mountedTargets[target.panelId] = target
        return target
    }

    @Synchronized
    fun unmount(panelId: String) {
        mountedTargets.remove(panelId.trim())
    }

    @Synchronized
    fun mountedPanelIds(): List<String> = mountedTargets.keys.toList()

    @Synchronized
    fun readState(panelId: String, refresh: Boolean = false): ExtensionPanelRuntimeState? {
        val target = mountedTargets[panelId.trim()] ?: return null
        val state = readPanelState(target.instance, refresh)
        // A panel that is not renderable stays mounted but reports "empty".
        val status = if (state.renderable) "mounted" else "empty"
        return ExtensionPanelRuntimeState(
            panelId = target.panelId,
            status = status,
            message = state.message,
            contentDocument = state.contentDocument,
            snapshotRows = state.snapshotRows,
            standardState = panelStandardState(status, state.message, "component")
        )
    }

    @Synchronized
    fun readContent(panelId: String, refresh: Boolean = false): ExtensionPanelContentDocument? {
        // Calling readState here is fine because the monitor is reentrant.
        return readState(panelId, refresh)?.contentDocument
    }

    @Synchronized
    fun invokeAction(panelId: String, actionId: String, values: Map<String, String>): ExtensionPanelActionResult? {
        val target = mountedTargets[panelId.trim()] ?: return null
        val safeValues = values.toStringMap()
        return try {
            val method = findActionMethod(target.instance)
                ?: throw NoSuchMethodException("${target.instance.javaClass.name}.handleAction(actionId, values)")
            method.isAccessible = true
            // Arguments go in as actionId then a LinkedHashMap copy of the values, matching the
            // handleAction(actionId, values) shape named in the exception.
            method.invoke(target.instance, actionId, LinkedHashMap(safeValues))
            // State is re-read without refresh after the handler runs, so the result reflects
            // whatever the handler changed.
            val state = readPanelState(target.instance, false)
            // A blank panel message becomes "Panel action completed".
            val message = state.message.ifBlank { "Panel action completed" }
            val nextStatus = if (state.renderable) "mounted" else "empty"
            ExtensionPanelActionResult(
                panelId = target.panelId,
                actionId = actionId,
                status = "mounted",
                message = message,
                contentDocument = state.contentDocument,
                snapshotRows = state.snapshotRows,
                standardState = panelStandardState(nextStatus, message, "component"),
                invokedMethod = method.name
            )
        } catch (error: Throwable) {
            // Any Throwable, including a missing handler, becomes an error result instead of
            // propagating. A cause with no message falls back to its class name: an
            // IllegalStateException without text gives "Panel action failed:
            // IllegalStateException".
            val cause = unwrapInvocationError(error)
            val message = "Panel action failed: ${cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName}"
            ExtensionPanelActionResult(
                panelId = target.panelId,
                actionId = actionId,
                status = "error",
                message = message,
                contentDocument = null,
                snapshotRows = emptyList(),
                standardState = panelStandardState("error", message, "host"),
                invokedMethod = ""
            )
        }
    }
}
