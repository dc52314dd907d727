package com.obtabex.android

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

suspend fun searchRemoteComponents(
    client: OkHttpClient,
    baseUrl: String,
    query: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): List<RemoteComponentRecord> {
    val request = remoteComponentRequest(RemoteComponentOperation.Search, query = query)
    val body = invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext)
    return body.toRemoteComponentRecordsFromBody()
}

suspend fun fetchRemoteComponentDetail(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): RemoteComponentRecord {
    val request = remoteComponentRequest(RemoteComponentOperation.Detail, componentId = componentId)
    val body = invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext)
    return body.toRemoteComponentRecord()
}

suspend fun fetchRemoteComponentVersions(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): List<String> {
    val request = remoteComponentRequest(RemoteComponentOperation.Versions, componentId = componentId)
    val body = invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext)
    val versions = body.optJSONArray("versions").toStringList()
    // An empty or absent "versions" array falls through to the fallback below, which drops records
    // whose latest version is blank.
    if (versions.isNotEmpty()) return versions
    // No explicit version list: fall back to the latest versions of the returned records
    return body.toRemoteComponentRecordsFromBody().mapNotNull { it.latestVersion.ifBlank { null } }
}

suspend fun runRemoteComponentAction(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    operation: RemoteComponentOperation,
    version: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): RemoteComponentActionResult {
    // Throws IllegalArgumentException before any request is built, so read-only operations cannot
    // go through this path.
    require(operation == RemoteComponentOperation.Download || operation == RemoteComponentOperation.Install) {
        "Remote action must be download or install"
    }
    val request = remoteComponentRequest(operation, componentId = componentId, version = version)
    return invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext).toRemoteComponentActionResult()
}

fun remoteComponentRequest(
    operation: RemoteComponentOperation,
    componentId: String = "",
    query: String = "",
    version: String = ""
): RemoteComponentRequest {
    // The id is encoded as one path segment, so it cannot add extra segments to the URL. Catalog
    // and Search ignore it.
    val safeId = pathSegmentEncode(componentId)
    return when (operation) {
        RemoteComponentOperation.Catalog -> RemoteComponentRequest("GET", "/api/components/remote/catalog", null)
        RemoteComponentOperation.Search -> RemoteComponentRequest("GET", queryPath("/api/components/remote/search", "q", query), null)
        RemoteComponentOperation.Detail -> RemoteComponentRequest("GET", "/api/components/remote/$safeId", null)
        RemoteComponentOperation.Versions -> RemoteComponentRequest("GET", "/api/components/remote/$safeId/versions", null)
        // Only Download and Install send a body. Every GET operation passes a null body.
        RemoteComponentOperation.Download -> RemoteComponentRequest("POST", "/api/components/remote/$safeId/download", versionBody(version))
        RemoteComponentOperation.Install -> RemoteComponentRequest("POST", "/api/components/remote/$safeId/install", versionBody(version))
    }
}

suspend fun invokeRemoteComponentRequest(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    request: RemoteComponentRequest,
    uiContext: JSONObject = androidUiContext()
): JSONObject {
    // Each call builds a new bridge. The default uiContext is evaluated again on every call.
    return AndroidClientHostBridge(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        uiContext
    ).invoke(request.method, request.path, request.body)
}

fun versionBody(version: String): JSONObject {
    // A blank version means "latest": "  " gives {"version":"latest"}, and " 1.2 " gives
    // {"version":"1.2"}.
    return JSONObject().put("version", version.trim().ifBlank { "latest" })
}

fun queryPath(path: String, name: String, value: String): String {
    val encoded = value.trim()
    // A blank or all-whitespace value leaves the path without a query string, so a search for "  "
    // hits the bare search path. Otherwise the value is trimmed before encoding.
    if (encoded.isBlank()) return path
    return "$path?$name=${pathSegmentEncode(encoded)}"
}

@Throws(JSONException::class)
fun String.toJsonObjectOrArrayBody(): JSONObject {
    val text = trim()
    // An empty or all-whitespace body becomes an empty object rather than a parse error.
    if (text.isBlank()) return JSONObject()
    // A top-level array is wrapped under "items", so callers always get a JSONObject. Malformed
    // text still throws JSONException from the parse below.
    if (text.startsWith("[")) return JSONObject().put("items", JSONArray(text))
    return JSONObject(text)
}
