package com.obtabex.android

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * optJSONArray yields null when "items" is absent or not an array.
 */
suspend fun fetchComponentCatalog(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): List<ComponentRecord> = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.catalog().optJSONArray("items").toComponentRecords()

suspend fun fetchComponentRegistry(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): List<ComponentRecord> = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.registry().optJSONArray("components").toComponentRecords()

suspend fun fetchComponentDetail(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): ComponentRecord = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.get(componentId).toComponentRecord()

suspend fun fetchComponentManifest(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): JSONObject = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.manifest(componentId)

/**
 * Unlike the component fetches, this takes no uiContext and passes none to androidClientApis.
 */
suspend fun fetchBaseFiles(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): List<WorkspaceFile> = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
).baseFiles.list().optJSONArray("items").toWorkspaceFiles()

internal suspend fun runComponentLifecycleOperation(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    operation: ComponentLifecycleOperation,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uninstallMode: String = "",
    uiContext: JSONObject = androidUiContext(),
): ComponentRecord {
    val request = componentLifecycleRequest(componentId, operation, uninstallMode)
    // Lifecycle calls go straight through the host bridge with the prepared method, path and body,
    // not through androidClientApis.
    val result = AndroidClientHostBridge(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        uiContext,
    ).invoke(request.method, request.path, request.body)
    return result.toComponentRecord()
}

/**
 * This only builds the request and does no I/O. Every operation except Delete posts a JSON object,
 * which is empty unless it is Uninstall.
 */
internal fun componentLifecycleRequest(
    componentId: String,
    operation: ComponentLifecycleOperation,
    uninstallMode: String = "",
): ComponentLifecycleRequest {
    // The id is encoded as one path segment so characters such as "/" or "?" inside it cannot
    // change the route.
    val component = pathSegmentEncode(componentId)
    return when (operation) {
        ComponentLifecycleOperation.Install -> ComponentLifecycleRequest("POST", "/api/components/$component/install", JSONObject())
        ComponentLifecycleOperation.Load -> ComponentLifecycleRequest("POST", "/api/components/$component/load", JSONObject())
        ComponentLifecycleOperation.Unload -> ComponentLifecycleRequest("POST", "/api/components/$component/unload", JSONObject())
        ComponentLifecycleOperation.Update -> ComponentLifecycleRequest("POST", "/api/components/$component/update", JSONObject())
        ComponentLifecycleOperation.Rollback -> ComponentLifecycleRequest("POST", "/api/components/$component/rollback", JSONObject())
        ComponentLifecycleOperation.Uninstall -> ComponentLifecycleRequest(
            "POST",
            "/api/components/$component/uninstall",
            JSONObject().put("mode", uninstallMode.ifBlank { "disable_only" }),
        )
        // Delete is the only operation sent as an HTTP DELETE on the component path itself, and it
        // carries no body.
        ComponentLifecycleOperation.Delete -> ComponentLifecycleRequest("DELETE", "/api/components/$component", null)
    }
}
