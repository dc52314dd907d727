package com.obtabex.android

import java.io.IOException
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

// Helpers that split a payload into chunks and upload them, and helpers that fetch relay room summaries.
suspend fun chunkUpload(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    payload: UploadPayload,
    sha256: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    path: String = "/api/sessions/${pathSegmentEncode(sessionId)}/files/chunks",
    progress: ((UploadProgress) -> Unit)? = null
): WorkspaceFile {
    // One id shared by every chunk of this payload.
    val uploadId = "up${UUID.randomUUID().toString().replace("-", "")}"
    val chunks = payload.bytes.toList().chunked(chunkMaxBytes).map { it.toByteArray() }
    var finalFile: WorkspaceFile? = null
    chunks.forEachIndexed { index, chunk ->
        val body = JSONObject()
            .put("uploadId", uploadId)
            .put("originalName", payload.name)
            .put("chunkIndex", index)
            .put("totalChunks", chunks.size)
            .put("totalBytes", payload.bytes.size.toLong())
            .put("contentBase64", Base64.getEncoder().encodeToString(chunk))
            .put("sha256", sha256)
            .put("sourceDeviceId", androidDeviceName())
        val apis = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId)
        val response = apis.publicApi.post(path, body)
        // Caps progress at the payload size. With a 500 KiB payload (512000 bytes) and 245760-byte
        // chunks, progress reads 245760, 491520, then 512000.
        val uploadedBytes = minOf(payload.bytes.size.toLong(), ((index + 1) * chunkMaxBytes).toLong())
        progress?.invoke(UploadProgress(payload.name, uploadedBytes, payload.bytes.size.toLong(), "uploading"))
        // Only a response flagged complete sets the result, so the file comes from whichever chunk
        // the server reports as finishing the upload.
        if (response.optBoolean("complete", false)) finalFile = response.optJSONObject("file")?.toWorkspaceFile()
    }
    // An empty payload yields zero chunks and no requests, so it always ends here.
    val file = finalFile ?: throw IOException("Chunk upload did not complete")
    progress?.invoke(UploadProgress(payload.name, payload.bytes.size.toLong(), payload.bytes.size.toLong(), "complete"))
    return file
}

private const val chunkMaxBytes = 240 * 1024

fun shouldUseChunkUpload(upload: UploadPayload, body: JSONObject, relayEnabled: Boolean): Boolean {
    if (relayEnabled) {
        val relayEnvelopeBytes = body.toString().toByteArray(Charsets.UTF_8).size
        // Measures the whole serialized request against 950 KiB, so the Base64 expansion counts
        // toward the limit.
        return relayEnvelopeBytes > 950 * 1024
    }
    // Matches chunkMaxBytes, so any chunked direct upload has at least two chunks.
    return upload.bytes.size > 240 * 1024
}

suspend fun fetchRelayRoomSummaries(
    client: OkHttpClient,
    relayUrl: String,
    relayToken: String,
    pairedBases: List<PairedBase> = emptyList(),
): List<RelayRoomSummary> = withContext(Dispatchers.IO) {
    val relayBase = relayHttpBaseUrl(relayUrl)
    var lastError: Throwable? = null

    val token = relayToken.trim().takeIf { it.isNotBlank() }
    if (token != null) {
        // A successful combined query returns at once, and per-room queries run only as a
        // fallback.
        runCatching {
            val url = relayRoomsSummaryUrl(relayBase, mapOf("token" to token))
            fetchRelayRoomSummariesFromUrl(client, url)
        }.onSuccess { return@withContext it }
            .onFailure { lastError = it }
    }

    val roomTargets = pairedBases.filter { it.roomId.isNotBlank() }.distinctBy { it.roomId }
    val perRoom = roomTargets.mapNotNull { base ->
        val params = when {
            // A base's own pair token takes precedence over the relay token.
            base.pairToken.isNotBlank() -> mapOf("room" to base.roomId, "pairToken" to base.pairToken)
            relayToken.isNotBlank() -> mapOf("room" to base.roomId, "token" to relayToken)
            else -> return@mapNotNull null
        }

        // A per-room failure is kept, so it is rethrown below when no summary comes back.
        runCatching {
            val url = relayRoomsSummaryUrl(relayBase, params)
            fetchRelayRoomSummariesFromUrl(client, url)
        }.onFailure { lastError = it }.getOrNull()
    }

    // Keeps the first summary seen for each room.
    val merged = perRoom.flatten().distinctBy { it.roomId }
    if (merged.isNotEmpty()) return@withContext merged

    lastError?.let { throw it }
    emptyList()
}

private fun fetchRelayRoomSummariesFromUrl(client: OkHttpClient, url: String): List<RelayRoomSummary> {
    val request = Request.Builder().url(url).get().build()
    client.newCall(request).execute().use { response ->
        response.requireSuccessful()
        return JSONObject(response.body?.string().orEmpty()).toRelayRoomSummaries()
    }
}

private fun relayRoomsSummaryUrl(base: String, params: Map<String, String>): String {
    // Blank values are omitted, and the rest are form-encoded.
    val suffix = params
        .filter { it.value.isNotBlank() }
        .entries
        .joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
    return if (suffix.isBlank()) "$base/api/rooms/summary" else "$base/api/rooms/summary?$suffix"
}
