package com.obtabex.android

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Direct call with relay off, a fresh empty response map, no socket and no target, so
 * toSessionRecord gets no tag argument.
 */
suspend fun killSession(client: OkHttpClient, baseUrl: String, sessionId: String): SessionRecord =
    androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/kill", JSONObject()).toSessionRecord()

// Records fetched through the relay are tagged with the target base id.
suspend fun killSession(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): SessionRecord =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/kill", JSONObject()).toSessionRecord(if (relayEnabled) targetBaseId ?: "" else "")

/**
 * Same direct setup as the untagged killSession.
 */
suspend fun deleteSession(client: OkHttpClient, baseUrl: String, sessionId: String): SessionRecord =
    androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi.delete("/api/sessions/${pathSegmentEncode(sessionId)}").toSessionRecord()

/**
 * Even with relay enabled, a null targetBaseId is tagged as an empty string, the same as when
 * relay is off.
 */
suspend fun deleteSession(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): SessionRecord =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.delete("/api/sessions/${pathSegmentEncode(sessionId)}").toSessionRecord(if (relayEnabled) targetBaseId ?: "" else "")

/**
 * Goes through baseRelay rather than publicApi and returns the raw JSON response without
 * conversion or tagging.
 */
suspend fun removeRelayMember(
    client: OkHttpClient,
    baseUrl: String,
    targetDeviceId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): JSONObject =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).baseRelay.removeMember(targetDeviceId)

/**
 * submit is always true, in both overloads.
 */
suspend fun sendSessionInput(client: OkHttpClient, baseUrl: String, sessionId: String, text: String): SessionRecord =
    androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/input", JSONObject().put("text", text).put("submit", true)).toSessionRecord()

/**
 * Tagging follows the same rule as the relay kill and delete overloads.
 */
suspend fun sendSessionInput(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    text: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): SessionRecord =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/input", JSONObject().put("text", text).put("submit", true)).toSessionRecord(if (relayEnabled) targetBaseId ?: "" else "")

/**
 * optJSONArray returns null when "items" is missing or is not an array, and that null goes
 * straight to toWorkspaceFiles. Unlike the session calls, these results carry no target base tag.
 */
suspend fun fetchWorkspaceFiles(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): List<WorkspaceFile> =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.get("/api/sessions/${pathSegmentEncode(sessionId)}/files").optJSONArray("items").toWorkspaceFiles()
