package com.obtabex.android

import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * Each call builds its own client facade from the routing arguments. The caller's relayResponses
 * map is passed to every call. uiContext is evaluated anew per call unless the caller supplies
 * one.
 */
suspend fun fetchComponentPermissions(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentPermissionsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .permissions
        .get(componentId)
        .toComponentPermissionsView()

/**
 * The decide reply itself is converted to the returned view, so no separate fetch follows the
 * decision.
 */
suspend fun decideComponentPermission(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    permission: String,
    decision: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentPermissionsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .permissions
        .decide(componentId, permission, decision)
        .toComponentPermissionsView()

suspend fun fetchComponentCredentials(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentCredentialsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .credentials
        .get(componentId)
        .toComponentCredentialsView()

/**
 * Unlike the other fetchers, the conversion also receives componentId, so the returned query
 * carries the id that was asked for.
 */
suspend fun fetchComponentAudit(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentAuditQuery =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .components
        .audit(componentId)
        .toComponentAuditQuery(componentId)

/**
 * As with permissions, the returned view comes from the decide reply.
 */
suspend fun decideComponentCredential(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    credentialRef: String,
    decision: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentCredentialsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .credentials
        .decide(componentId, credentialRef, decision)
        .toComponentCredentialsView()

suspend fun fetchRemoteComponentCatalog(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): List<RemoteComponentRecord> {
    // The catalog skips androidClientApis: a raw remote-component request is sent and the reply
    // body is parsed into records.
    val request = remoteComponentRequest(RemoteComponentOperation.Catalog)
    return invokeRemoteComponentRequest(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        request,
        uiContext
    ).toRemoteComponentRecordsFromBody()
}
