package com.obtabex.android

import android.content.Context
import android.net.Uri
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

// Uploads a file into a session's workspace, either as one JSON request or through the chunked upload path.
suspend fun uploadWorkspaceFile(
    context: Context,
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    uri: Uri,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    progress: ((UploadProgress) -> Unit)? = null,
): WorkspaceFile {
    // A blank display name falls back to "upload.bin" before simpleFileName is applied.
    val originalName = displayNameForUri(context, uri).ifBlank { "upload.bin" }.simpleFileName()
    // Reading the file runs on the IO dispatcher, off the caller's thread.
    val payload = withContext(Dispatchers.IO) {
        prepareUploadPayload(context, uri, originalName, relayEnabled, progress)
    }
    // The digest covers the prepared bytes that are actually sent, and the same value is reused by
    // the chunked path.
    val digest = sha256Bytes(payload.bytes)
    val request = JSONObject()
        .put("originalName", payload.name)
        .put("contentBase64", Base64.getEncoder().encodeToString(payload.bytes))
        .put("sha256", digest)
        .put("sourceDeviceId", androidDeviceName())
    // The full request, including the base64 body, is built before the chunk check, so the encoded
    // copy of the file exists in memory even when the chunked path is taken.
    if (shouldUseChunkUpload(payload, request, relayEnabled)) {
        return chunkUpload(client, baseUrl, sessionId, payload, digest, relayEnabled, relayResponses, webSocket, targetBaseId, progress = progress)
    }
    val response = androidClientApis(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
    ).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/files", request)
    return response.toWorkspaceFile().also {
        // The final "complete" progress fires only after the response converts successfully. If
        // the request or conversion throws, it never fires.
        progress?.invoke(UploadProgress(payload.name, payload.bytes.size.toLong(), payload.bytes.size.toLong(), "complete"))
    }
}

// Uploads a file into the base file store, either as one JSON request or through the chunked upload path.
suspend fun uploadBaseFile(
    context: Context,
    client: OkHttpClient,
    baseUrl: String,
    uri: Uri,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    progress: ((UploadProgress) -> Unit)? = null,
): WorkspaceFile {
    val originalName = displayNameForUri(context, uri).ifBlank { "upload.bin" }.simpleFileName()
    val payload = withContext(Dispatchers.IO) {
        prepareUploadPayload(context, uri, originalName, relayEnabled, progress)
    }
    val digest = sha256Bytes(payload.bytes)
    val request = JSONObject()
        .put("originalName", payload.name)
        .put("contentBase64", Base64.getEncoder().encodeToString(payload.bytes))
        .put("sha256", digest)
        .put("sourceDeviceId", androidDeviceName())
    if (shouldUseChunkUpload(payload, request, relayEnabled)) {
        // The base store has no session, so an empty session id is passed along with the base
        // chunk endpoint.
        return chunkUpload(client, baseUrl, "", payload, digest, relayEnabled, relayResponses, webSocket, targetBaseId, "/api/base/files/chunks", progress)
    }
    val response = androidClientApis(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
    ).baseFiles.upload(request)
    return response.toWorkspaceFile().also {
        progress?.invoke(UploadProgress(payload.name, payload.bytes.size.toLong(), payload.bytes.size.toLong(), "complete"))
    }
}
