package com.obtabex.android

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchSessions(client: OkHttpClient, baseUrl: String): List<SessionRecord> {
  // The direct path turns relay off and passes a fresh empty response map with no socket or
  // target, so no relay state is shared between calls.
  val api = androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi
  // A response without an "items" array yields an empty list instead of failing.
  val items = api.get("/api/sessions").optJSONArray("items") ?: JSONArray()
  return (0 until items.length()).map { items.getJSONObject(it).toSessionRecord() }
}

suspend fun fetchSessions(
  client: OkHttpClient,
  baseUrl: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
): List<SessionRecord> {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  val items = api.get("/api/sessions").optJSONArray("items") ?: JSONArray()
  // Records are tagged with the target base id only when relay is on; a null target and a direct
  // connection both give an empty string.
  return (0 until items.length()).map { items.getJSONObject(it).toSessionRecord(if (relayEnabled) (targetBaseId ?: "") else "") }
}

suspend fun fetchSessionView(client: OkHttpClient, baseUrl: String, sessionId: String): SessionView {
  val api = androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi
  // The id is encoded as one path segment, so a slash or other reserved character in it cannot
  // change the route.
  return api.get("/api/sessions/${pathSegmentEncode(sessionId)}/view").toSessionView()
}

suspend fun fetchSessionView(
  client: OkHttpClient,
  baseUrl: String,
  sessionId: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
): SessionView {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  return api.get("/api/sessions/${pathSegmentEncode(sessionId)}/view").toSessionView()
}

suspend fun startSession(
  client: OkHttpClient,
  baseUrl: String,
  cli: String,
  outputMode: String,
  name: String = "",
): SessionRecord {
  val api = androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi
  val body = sessionStartBody(cli, outputMode, name)
  return api.post("/api/sessions", body).toSessionRecord()
}

suspend fun startSession(
  client: OkHttpClient,
  baseUrl: String,
  cli: String,
  outputMode: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
  name: String = "",
): SessionRecord {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  val body = sessionStartBody(cli, outputMode, name)
  return api.post("/api/sessions", body).toSessionRecord(if (relayEnabled) (targetBaseId ?: "") else "")
}

/**
 * A name that is blank after trimming falls back to displayCli(cli).
 */
fun sessionStartBody(cli: String, outputMode: String, name: String = ""): JSONObject {
  return JSONObject()
    .put("name", name.trim().ifBlank { cli.displayCli() })
    .put("workspaceId", "android")
    .put("cli", cli)
    .put("prompt", "")
    .put("retainedWorkspace", true)
    .put("restartIntervalMinutes", 0)
    .put("outputMode", normalizeOutputMode(outputMode))
}

suspend fun startExistingSession(
  client: OkHttpClient,
  baseUrl: String,
  sessionId: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
): SessionRecord {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  // Starting an existing session sends an empty JSON object as the body.
  return api.post("/api/sessions/${pathSegmentEncode(sessionId)}/start", JSONObject()).toSessionRecord(if (relayEnabled) (targetBaseId ?: "") else "")
}
