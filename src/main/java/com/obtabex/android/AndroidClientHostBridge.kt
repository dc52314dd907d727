/*
 * Serves as the host bridge for extension code on Android: it forwards host API calls and
 * dispatches host events to subscribed handlers. `invoke` normalizes the method and path, then
 * either sends the call over OkHttp on the IO dispatcher or hands it to `relayRequest` and unwraps
 * the relay's `body` field. Panel operations go to an optional `ExtensionPanelLayoutController`,
 * and each operation emits a matching focus, visibility or layout event. When no controller is
 * present, these operations use default state. The stored UI context and all emitted payloads pass
 * through `copyJson`, and each handler receives its own `copyJson` result.
 */
package com.obtabex.android

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket

import org.json.JSONObject

class AndroidClientHostBridge(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val relayEnabled: Boolean,
    private val relayResponses: ConcurrentHashMap<String, String>,
    private val webSocket: WebSocket?,
    private val targetBaseId: String?,
    initialUiContext: JSONObject = androidUiContext(),
    private val panelLayoutController: ExtensionPanelLayoutController? = null,
) : ClientHostBridge {
    /**
     * A linked set keeps handlers in registration order and keeps a single entry when the same
     * lambda instance is added twice.
     */
    private val eventHandlers = linkedSetOf<(JSONObject) -> Unit>()
    /**
     * Holds the latest context given to `emitUiContext`, and `uiContext` returns a `copyJson` of
     * it.
     */
    private var currentUiContext: JSONObject = initialUiContext.copyJson()

    /**
     * The method is trimmed and uppercased, so " post " is handled as "POST", and the path goes
     * through `validatePublicApiPath` before either transport uses it.
     */
    override suspend fun invoke(method: String, path: String, body: JSONObject?): JSONObject {
        val normalizedMethod = method.trim().uppercase()
        val normalizedPath = validatePublicApiPath(path)
        // Without a relay, the host API is called directly over HTTP.
        if (!relayEnabled) {
            // `execute` blocks the thread, so it runs on `Dispatchers.IO` rather than on the
            // caller's coroutine thread.
            return withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url("${baseUrl.trimEnd('/')}$normalizedPath")
                    .addAndroidCompatibilityHeaders()
                // POST and PUT send an empty JSON object when `body` is null, and DELETE sends a
                // body only when one is given. Any other verb, such as PATCH, throws an
                // `IOException` before a request is built.
                when (normalizedMethod) {
                    "GET" -> request.get()
                    "POST", "PUT" -> request.method(normalizedMethod, (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
                    "DELETE" -> if (body == null) request.delete() else request.delete(body.toString().toRequestBody("application/json".toMediaType()))
                    else -> throw IOException("Unsupported Host Bridge method: $normalizedMethod")
                }
                // `use` closes the response, and the status is checked before the body is read. A
                // missing body becomes an empty string before it is parsed.
                client.newCall(request.build()).execute().use { response ->
                    response.requireSuccessful()
                    response.body?.string().orEmpty().toJsonObjectOrArrayBody()
                }
            }
        }
        // With the relay enabled, the call goes through the shared response map and WebSocket.
        // `opt` yields null when the relay result has no "body" key, and that null is then passed
        // to `toBridgeJsonBody`.
        val result = relayRequest(
            relayResponses = relayResponses,
            webSocket = webSocket,
            method = normalizedMethod,
            path = normalizedPath,
            body = body,
            targetBaseId = targetBaseId,
        )
        return result.opt("body").toBridgeJsonBody()
    }

    /**
     * Returns a closure that unsubscribes exactly this handler instance.
     */
    override fun onEvent(handler: (JSONObject) -> Unit): () -> Unit {
        eventHandlers.add(handler)
        return { eventHandlers.remove(handler) }
    }

    override fun uiContext(): JSONObject = currentUiContext.copyJson()

    fun emitEvent(event: JSONObject) {
        val payload = event.copyJson()
        // `toList` takes a snapshot, so a handler can unsubscribe while events are being
        // dispatched without breaking the iteration over the set.
        eventHandlers.toList().forEach { handler -> handler(payload.copyJson()) }
    }

    /**
     * A convenience overload that builds the context with `androidUiContext` and then stores and
     * broadcasts it like the JSON overload.
     */
    fun emitUiContext(theme: String, language: String, density: String, locale: String = "") {
        emitUiContext(androidUiContext(theme, language, density, locale))
    }

    fun emitUiContext(context: JSONObject) {
        // The context is stored before it is emitted, so a handler that calls `uiContext()` during
        // dispatch sees the new value.
        currentUiContext = context.copyJson()
        emitEvent(currentUiContext)
    }

    fun emitPanelLifecycle(panelId: String, phase: String) {
        emitEvent(panelLifecycleEvent(panelId, phase))
    }

    fun emitPanelVisibility(panelId: String, visible: Boolean, collapsed: Boolean) {
        emitEvent(panelVisibilityEvent(panelId, visible, collapsed))
    }

    fun emitPanelFocus(panelId: String, focused: Boolean) {
        emitEvent(panelFocusEvent(panelId, focused))
    }

    fun emitPanelCommand(panelId: String, type: String, docked: Boolean? = null) {
        emitEvent(panelHostCommandEvent(panelId, type, docked))
    }

    /**
     * Returns null when there is no controller or when the command yields no state. Focus,
     * visibility and docked commands always emit an event. Any other type emits a layout event
     * only if the serialized layouts differ before and after the command.
     */
    fun applyPanelHostCommand(componentId: String, event: JSONObject): ExtensionPanelLayoutState? {
        val controller = panelLayoutController ?: return null
        val previous = controller.layouts().toJson()
        // This call takes the controller as its first argument, so it resolves to the other
        // `applyPanelHostCommand` overload and does not recurse.
        val state = applyPanelHostCommand(controller, componentId, event) ?: return null
        val changed = controller.layouts().toJson() != previous
        when (event.optString("type").trim()) {
            "host.panel.focused" -> emitPanelFocus(state.panelId, true)
            "host.panel.closed", "host.panel.opened", "host.panel.collapsed", "host.panel.expanded" ->
                emitPanelVisibility(state.panelId, state.opened && !state.collapsed, state.collapsed)
            "host.panel.docked" ->
                emitPanelLayout(
                    panelId = state.panelId,
                    opened = state.opened,
                    collapsed = state.collapsed,
                    docked = state.docked,
                    offsetX = state.offsetX,
                    offsetY = state.offsetY,
                    width = state.width,
                    height = state.height,
                )
            else ->
                if (changed) {
                    emitPanelLayout(
                        panelId = state.panelId,
                        opened = state.opened,
                        collapsed = state.collapsed,
                        docked = state.docked,
                        offsetX = state.offsetX,
                        offsetY = state.offsetY,
                        width = state.width,
                        height = state.height,
                    )
                }
        }
        return state
    }

    /**
     * Without a controller, this returns `ExtensionPanelLayouts.empty()` rather than null.
     */
    fun panelLayouts(): ExtensionPanelLayouts = panelLayoutController?.layouts() ?: ExtensionPanelLayouts.empty()

    fun restorePanelLayouts(layouts: ExtensionPanelLayouts?) {
        // Without a controller, the given layouts are ignored.
        panelLayoutController?.restore(layouts)
    }

    fun resetPanelLayouts(): ExtensionPanelLayouts = panelLayoutController?.reset() ?: ExtensionPanelLayouts.empty()

    /**
     * Open, close, collapse and expand report only visibility, while dock, move and resize report
     * the full layout through `writePanelLayout`.
     */
    fun openPanel(componentId: String, panelId: String): ExtensionPanelLayoutState =
        writePanelVisibility(componentId, panelId) { open(componentId, panelId) }

    fun closePanel(componentId: String, panelId: String): ExtensionPanelLayoutState =
        writePanelVisibility(componentId, panelId) { close(componentId, panelId) }

    fun collapsePanel(componentId: String, panelId: String): ExtensionPanelLayoutState =
        writePanelVisibility(componentId, panelId) { collapse(componentId, panelId) }

    fun expandPanel(componentId: String, panelId: String): ExtensionPanelLayoutState =
        writePanelVisibility(componentId, panelId) { expand(componentId, panelId) }

    fun dockPanel(componentId: String, panelId: String, docked: Boolean): ExtensionPanelLayoutState =
        writePanelLayout(componentId, panelId) { dock(componentId, panelId, docked) }

    fun movePanel(componentId: String, panelId: String, offsetX: Double, offsetY: Double): ExtensionPanelLayoutState =
        writePanelLayout(componentId, panelId) { move(componentId, panelId, offsetX, offsetY) }

    fun resizePanel(componentId: String, panelId: String, width: Double, height: Double): ExtensionPanelLayoutState =
        writePanelLayout(componentId, panelId) { resize(componentId, panelId, width, height) }

    /**
     * Emits focused=true even when there is no controller. It uses the requested `panelId`, not
     * the returned state's `panelId`.
     */
    fun focusPanel(componentId: String, panelId: String): ExtensionPanelLayoutState =
        (panelLayoutController?.focus(componentId, panelId) ?: ExtensionPanelLayoutState.defaults(componentId, panelId)).also {
            emitPanelFocus(panelId, true)
        }

    fun emitPanelLayout(panelId: String, opened: Boolean, collapsed: Boolean, docked: Boolean, offsetX: Double, offsetY: Double, width: Double, height: Double) {
        emitEvent(
            panelLayoutEvent(
                panelId = panelId,
                opened = opened,
                collapsed = collapsed,
                docked = docked,
                offsetX = offsetX,
                offsetY = offsetY,
                width = width,
                height = height,
            )
        )
    }

    /**
     * This overload stores the state in the controller when one exists and then emits, so later
     * `panelLayouts()` calls reflect the change. Without a controller, it only emits.
     */
    fun emitPanelLayout(componentId: String, panelId: String, opened: Boolean, collapsed: Boolean, docked: Boolean, offsetX: Double, offsetY: Double, width: Double, height: Double) {
        panelLayoutController?.put(
            componentId,
            panelId,
            ExtensionPanelLayoutState(
                componentId = componentId,
                panelId = panelId,
                opened = opened,
                collapsed = collapsed,
                docked = docked,
                offsetX = offsetX,
                offsetY = offsetY,
                width = width,
                height = height,
            )
        )
        emitPanelLayout(panelId, opened, collapsed, docked, offsetX, offsetY, width, height)
    }

    fun emitPanelPermissionChanged(componentId: String, panelId: String, permission: String, decision: String, operation: String, runtimePolicy: String, correlationId: String = "") {
        emitEvent(panelPermissionChangedEvent(componentId, panelId, permission, decision, operation, runtimePolicy, correlationId))
    }

    /**
     * `update` runs with the controller as its receiver. Without a controller, the panel falls
     * back to `ExtensionPanelLayoutState.defaults` and a visibility event is still emitted.
     */
    private fun writePanelVisibility(
        componentId: String,
        panelId: String,
        update: ExtensionPanelLayoutController.() -> ExtensionPanelLayoutState,
    ): ExtensionPanelLayoutState {
        val state = panelLayoutController?.update() ?: ExtensionPanelLayoutState.defaults(componentId, panelId)
        emitPanelVisibility(state.panelId, state.opened && !state.collapsed, state.collapsed)
        return state
    }

    private fun writePanelLayout(
        componentId: String,
        panelId: String,
        update: ExtensionPanelLayoutController.() -> ExtensionPanelLayoutState,
    ): ExtensionPanelLayoutState {
        // The same fallback to `ExtensionPanelLayoutState.defaults` applies here, but the event
        // carries every layout field, including the offsets and size.
        val state = panelLayoutController?.update() ?: ExtensionPanelLayoutState.defaults(componentId, panelId)
        emitPanelLayout(
            panelId = state.panelId,
            opened = state.opened,
            collapsed = state.collapsed,
            docked = state.docked,
            offsetX = state.offsetX,
            offsetY = state.offsetY,
            width = state.width,
            height = state.height,
        )
        return state
    }
}
