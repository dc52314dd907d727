package com.obtabex.android

import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

// This file holds part of the AgentApi top-level functions: the workspace and base
// file download requests and the file delete requests, each of which resolves the
// client APIs and calls the matching endpoint.

suspend fun requestWorkspaceFileDownload(
  client: OkHttpClient,
  baseUrl: String,
  sessionId:String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): RelayCachedDownload {
  val publicApi = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  // Both ids pass through pathSegmentEncode before they are joined into the route, so neither is
  // pasted raw into the path.
  val response: JSONObject = publicApi
    .get("/api/sessions/${pathSegmentEncode(sessionId)}/files/${pathSegmentEncode(fileId)}")
  // The same relayEnabled flag that built the client APIs also picks the parser, so a response is
  // always read the way it was requested.
  return if (relayEnabled) response.toRelayCachedDownload() else response.toDirectDownload()
}

/**
 * Base files take only a file id with no session, and the id goes to baseFiles unchanged.
 */
suspend fun requestBaseFileDownload(
  client: OkHttpClient,
  baseUrl: String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): RelayCachedDownload {
  val baseFiles = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).baseFiles
  val response: JSONObject = baseFiles.get(fileId)
  return if (relayEnabled) response.toRelayCachedDownload() else response.toDirectDownload()
}

/**
 * Client APIs are rebuilt on every call from the given connection state.
 */
suspend fun deleteWorkspaceFile(
  client: OkHttpClient,
  baseUrl: String,
  sessionId:String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): WorkspaceFile {
  val publicApi = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  return publicApi.delete("/api/sessions/${pathSegmentEncode(sessionId)}/files/${pathSegmentEncode(fileId)}").toWorkspaceFile()
}

suspend fun deleteBaseFile(
  client: OkHttpClient,
  baseUrl: String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): WorkspaceFile {
  val baseFiles = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).baseFiles
  return baseFiles.delete(fileId).toWorkspaceFile()
}
