/*
 * Bridges panel extensions, which are reached through reflection, to Compose rendering. The two
 * renderers keep the current document or state in remembered mutable state. They pass each control
 * action to runtime.invokeAction and swap in what the result returns, so the panel redraws. The
 * reflection helpers look for an action method, a content method and a refresh or snapshot method
 * on any object. readPanelState merges the content document with a summary of the snapshot's
 * getters, capped at eight rows.
 */
package com.obtabex.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Locale

/**
 * A non-blank "state" entry in standardState wins; a blank or missing one falls back to the
 * result's status.
 */
private fun ExtensionPanelActionResult.toRuntimeState(): ExtensionPanelRuntimeState {
    val stateFromExtension = this.standardState.optString("state").ifBlank { this.status }
    return ExtensionPanelRuntimeState(
        panelId = this.panelId,
        status = stateFromExtension,
        message = this.message,
        contentDocument = this.contentDocument,
        snapshotRows = this.snapshotRows,
        standardState = this.standardState
    )
}

@Composable
fun ExtensionPanelRuntimeContentRenderer(
    runtime: ExtensionPanelActionRuntime,
    panelId: String,
    document: ExtensionPanelContentDocument,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onResult: (ExtensionPanelActionResult?) -> Unit = {}
) {
    // Keyed on panelId and document, so a new document from the caller resets the view; between
    // such changes, action results replace it locally.
    val documentState = remember(panelId, document) { mutableStateOf(document) }
    var currentDocument by documentState
    ExtensionPanelContentRenderer(
        document = currentDocument,
        modifier = modifier,
        enabled = enabled,
        onAction = remember(runtime, panelId, documentState, onResult) {
            { controlId, currentActionValues ->
                val result = runtime.invokeAction(
                    panelId = panelId,
                    actionId = controlId,
                    values = currentActionValues
                )
                // A null result, or one without a document, leaves the current document shown;
                // onResult still runs, even with null.
                result?.contentDocument?.let { currentDocument = it }
                onResult(result)
            }
        }
    )
}

@Composable
fun ExtensionPanelRuntimeStateRenderer(
    runtime: ExtensionPanelActionRuntime,
    panelId: String,
    state: ExtensionPanelRuntimeState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onResult: (ExtensionPanelActionResult?) -> Unit = {}
) {
    // Keyed like the content renderer: a new state from the caller discards any state set by
    // earlier actions.
    val runtimeState = remember(panelId, state) { mutableStateOf(state) }
    var currentState by runtimeState
    val contentDocument = currentState.contentDocument
    // The branch is decided from the current state, so a successful action whose state has no
    // document switches the panel to snapshot rows.
    if (contentDocument != null) {
        val onAction: (String, Map<String, String>) -> Unit = remember(runtime, panelId, runtimeState, onResult) {
            { controlId, currentActionValues ->
                val result = runtime.invokeAction(
                    panelId = panelId,
                    actionId = controlId,
                    values = currentActionValues
                )
                // Only a successful result replaces the state, and it replaces all of it, rows and
                // status included; failures are only reported through onResult.
                if (result != null && result.success) {
                    currentState = result.toRuntimeState()
                }
                onResult(result)
            }
        }
        ExtensionPanelContentRenderer(
            document = contentDocument,
            modifier = modifier,
            enabled = enabled,
            onAction = onAction
        )
    } else {
        ExtensionPanelSnapshotRowsRenderer(
            rows = currentState.snapshotRows,
            modifier = modifier
        )
    }
}

/**
 * Copies into a LinkedHashMap, keeping the source's iteration order.
 */
internal fun Map<String, String>.toStringMap(): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for ((key, value) in this) out[key] = value
    return out
}

/**
 * Method.invoke wraps exceptions thrown by the called method; this returns the inner cause, or the
 * wrapper itself if it has none.
 */
internal fun unwrapInvocationError(error: Throwable): Throwable {
    return if (error is InvocationTargetException) error.targetException ?: error else error
}

internal fun readPanelState(instance: Any, refreshWanted: Boolean): PanelActionReadState {
    val snapshot = readSnapshot(instance, refreshWanted)
    // The document's message is used when it is non-blank; otherwise the snapshot's message is
    // used.
    val document = readContentDocument(instance)
    return PanelActionReadState(
        message = document?.message?.ifBlank { snapshot.message } ?: snapshot.message,
        contentDocument = document,
        snapshotRows = snapshot.rows
    )
}

// Prefers "handleAction" over "handlePanelAction" when both are present.
internal fun findActionMethod(instance: Any): Method? {
    // The first parameter must accept a String; the second must accept a Map, be a Map subtype, or
    // be Object.
    val candidates = instance.javaClass.methods.filter { method ->
        method.parameterCount == 2 &&
            (method.name == "handleAction" || method.name == "handlePanelAction") &&
            method.parameterTypes.getOrNull(0)?.isAssignableFrom(String::class.java) == true &&
            (
                method.parameterTypes.getOrNull(1)?.isAssignableFrom(Map::class.java) == true ||
                    Map::class.java.isAssignableFrom(method.parameterTypes.getOrNull(1) ?: Any::class.java) ||
                    method.parameterTypes.getOrNull(1) == Any::class.java
                )
    }
    return candidates.firstOrNull { it.name == "handleAction" } ?: candidates.firstOrNull { it.name == "handlePanelAction" }
}

private fun readContentDocument(instance: Any): ExtensionPanelContentDocument? {
    // Picks the first matching public no-arg method; Class.getMethods gives no fixed order, so an
    // object with both names may resolve either way.
    val method = instance.javaClass.methods.firstOrNull { method ->
        method.parameterCount == 0 && (method.name == "panelContent" || method.name == "content")
    } ?: return null
    // Setting accessible lets invoke reach public methods declared on non-public classes.
    method.isAccessible = true
    return method.invoke(instance).toExtensionPanelContentDocumentOrNull()
}

private val EXCLUDED_SNAPSHOT_METHODS = setOf("getClass", "hashCode", "toString", "notify", "notifyAll", "wait")
private const val PANEL_ACTION_SUCCESS_MESSAGE = "Panel action completed"
private const val PANEL_SNAPSHOT_DEFAULT_MESSAGE = "Panel bundle mounted"
/**
 * Caps how many getter rows one snapshot summary can hold.
 */
private const val MAX_PANEL_SNAPSHOT_ROWS = 8

// Uses "refresh" when asked and available, otherwise "snapshot"; with neither, the instance itself is summarized.
private fun readSnapshot(instance: Any, refreshWanted: Boolean): SnapshotSummary {
    val methodCandidates = instance.javaClass.methods
    val refreshMethod = methodCandidates.firstOrNull { method ->
        method.parameterCount == 0 && method.name == "refresh"
    }
    val snapshotMethod = methodCandidates.firstOrNull { method ->
        method.parameterCount == 0 && method.name == "snapshot"
    }
    // With refreshWanted false, snapshot is used even if refresh exists; with refreshWanted true
    // but no refresh, snapshot is the fallback; with neither method, the instance itself is
    // summarized.
    val method = if (refreshWanted && refreshMethod != null) refreshMethod else snapshotMethod
    val result = if (method != null) {
        method.isAccessible = true
        method.invoke(instance)
    } else {
        instance
    }
    return summarizeSnapshot(result)
}

private fun summarizeSnapshot(snapshot: Any?): SnapshotSummary {
    // A null snapshot yields the default message and no rows.
    if (snapshot == null) {
        return SnapshotSummary(PANEL_SNAPSHOT_DEFAULT_MESSAGE, emptyList())
    }
    if (snapshot is CharSequence) {
        val value = snapshot.toString().trim()
        // The message keeps the full trimmed text, while the single row is cut to 160 characters.
        return SnapshotSummary(
            message = value.ifBlank { PANEL_SNAPSHOT_DEFAULT_MESSAGE },
            rows = if (value.isBlank()) emptyList() else listOf(ExtensionPanelSnapshotRow("Snapshot", value.take(160)))
        )
    }

    val rows = ArrayList<ExtensionPanelSnapshotRow>()
    var message = ""
    // Every public no-arg, non-void getter not declared on Object becomes a candidate; sorting by
    // name keeps row order stable.
    snapshot.javaClass.methods
        .filter { method ->
            method.parameterCount == 0 &&
                method.returnType != Void.TYPE &&
                method.declaringClass != Any::class.java &&
                method.name !in EXCLUDED_SNAPSHOT_METHODS
        }
        .sortedBy { it.name }
        .forEach { method ->
            if (rows.size >= MAX_PANEL_SNAPSHOT_ROWS) return@forEach
            method.isAccessible = true
            // A getter that throws or returns null adds no row and does not count toward the cap.
            runCatching {
                method.invoke(snapshot)
            }.getOrNull()?.let { value ->
                val display = displaySnapshotValue(value)
                if (display.isNotBlank()) {
                    // The first non-blank getter whose name contains "message", in any case,
                    // supplies the message; in sorted order, getErrorMessage comes before
                    // getMessage. It still gets a row of its own.
                    if (message.isBlank() && method.name.lowercase(Locale.ROOT).contains("message")) {
                        message = display
                    }
                    rows.add(ExtensionPanelSnapshotRow(labelFor(method.name), display))
                }
            }
        }
    return SnapshotSummary(message.ifBlank { PANEL_SNAPSHOT_DEFAULT_MESSAGE }, rows)
}

private fun displaySnapshotValue(value: Any): String {
    return when (value) {
        is CharSequence -> value.toString().trim()
        is Number, is Boolean, is Enum<*> -> value.toString()
        is Iterable<*> -> "${value.count()} items"
        is Array<*> -> "${value.size} items"
        else -> {
            // Primitive arrays are not Array<*>, so their length is read through reflection.
            if (value.javaClass.isArray) "${java.lang.reflect.Array.getLength(value)} items" else value.toString().take(160)
        }
    }
}

// "getLastMessage" -> "Last Message"
private fun labelFor(methodName: String): String {
    val stripped = methodName.removePrefix("get")
    // Only the "get" prefix is removed, so "isActive" becomes "is Active" and then "Is Active".
    val spaced = stripped.replace(Regex("([a-z])([A-Z])"), "$1 $2")
    return spaced.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.ROOT) else ch.toString() }
}
