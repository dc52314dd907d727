// Stand-in for the Base's file store, kept in memory: each session's workspace files
// (/api/sessions/{id}/files) and the Base's own files (/api/base/files). It lists, takes uploads
// (contentBase64 with its sha256 checked; chunked uploads assembled by uploadId and answered
// "complete" on the last chunk), downloads and deletes. A download over the relay answers the
// relay's cached-download fields (cacheId, originalName, size, sha256, contentBase64); the Relay's
// cache (StandInRelayCache, below) turns a large one into a downloadUrl.
package com.obtabex.android.stubs

import java.security.MessageDigest
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StandInFiles(private val sessionExists: (String) -> Boolean) {
    private class StoredFile(val fileId: String, val sessionId: String, val name: String, val bytes: ByteArray) {
        val sha256: String = sha256(bytes)
    }

    private class PendingUpload(val totalChunks: Int) {
        val chunks = sortedMapOf<Int, ByteArray>()
    }

    /** Files by store: a session id, or "" for the Base's own files. */
    private val stores = mutableMapOf<String, MutableMap<String, StoredFile>>()
    private val pending = mutableMapOf<String, PendingUpload>()
    private var nextId = 0

    /** Answers the file routes; null for any other path. */
    fun handle(method: String, segments: List<String>, body: JSONObject?, transport: String): StandInReply? {
        val (sessionId, rest) = when {
            segments.take(3) == listOf("api", "base", "files") -> "" to segments.drop(3)
            segments.size >= 4 && segments.take(2) == listOf("api", "sessions") && segments[3] == "files" ->
                segments[2] to segments.drop(4)
            else -> return null
        }
        if (sessionId.isNotEmpty() && !sessionExists(sessionId)) return StandInReply(404, error("session not found: $sessionId"))
        val store = stores.getOrPut(sessionId) { linkedMapOf() }
        val file = rest.singleOrNull()?.let(store::get)
        return when {
            rest.isEmpty() && method == "GET" -> ok(JSONObject().put("items", JSONArray(store.values.map(::record))))
            rest.isEmpty() && method == "POST" -> store(store, sessionId, body ?: JSONObject(), decode(body))
            rest == listOf("chunks") && method == "POST" -> chunk(store, sessionId, body ?: JSONObject())
            file == null -> StandInReply(404, error("file not found: ${rest.joinToString("/")}"))
            method == "GET" -> ok(download(file, transport))
            method == "DELETE" -> ok(record(store.remove(file.fileId)!!))
            else -> StandInReply(404, error("not found: $method"))
        }
    }

    private fun chunk(store: MutableMap<String, StoredFile>, sessionId: String, body: JSONObject): StandInReply {
        val uploadId = body.optString("uploadId")
        val upload = pending.getOrPut(uploadId) { PendingUpload(body.optInt("totalChunks")) }
        upload.chunks[body.optInt("chunkIndex")] = decode(body)
        if (upload.chunks.size < upload.totalChunks) {
            return ok(JSONObject().put("complete", false).put("uploadId", uploadId).put("receivedChunks", upload.chunks.size))
        }
        pending.remove(uploadId)
        val bytes = upload.chunks.values.fold(ByteArray(0)) { all, part -> all + part }
        if (bytes.size.toLong() != body.optLong("totalBytes")) return StandInReply(400, error("size mismatch: ${bytes.size}"))
        val reply = store(store, sessionId, body, bytes)
        return if (reply.status != 200) reply else ok(JSONObject().put("complete", true).put("file", reply.body))
    }

    private fun store(store: MutableMap<String, StoredFile>, sessionId: String, body: JSONObject, bytes: ByteArray): StandInReply {
        if (sha256(bytes) != body.optString("sha256")) return StandInReply(400, error("sha256 hash mismatch"))
        val file = StoredFile("file-${++nextId}", sessionId, body.optString("originalName").ifBlank { "upload.bin" }, bytes)
        store[file.fileId] = file
        return ok(record(file))
    }

    private fun download(file: StoredFile, transport: String): JSONObject {
        val content = Base64.getEncoder().encodeToString(file.bytes)
        if (transport != "relay") return JSONObject().put("file", record(file)).put("contentBase64", content)
        return JSONObject()
            .put("cacheId", "cache-${file.fileId}")
            .put("originalName", file.name)
            .put("size", file.bytes.size.toLong())
            .put("sha256", file.sha256)
            .put("contentBase64", content)
    }

    private fun record(file: StoredFile): JSONObject =
        JSONObject()
            .put("fileId", file.fileId)
            .put("sessionId", file.sessionId)
            .put("scope", if (file.sessionId.isEmpty()) "base" else "session")
            .put("originalName", file.name)
            .put("relativePath", file.name)
            .put("directory", false)
            .put("size", file.bytes.size.toLong())
            .put("sha256", file.sha256)

    private fun decode(body: JSONObject?): ByteArray = Base64.getDecoder().decode(body?.optString("contentBase64").orEmpty())

    private fun ok(body: JSONObject) = StandInReply(200, body)

    private fun error(message: String) = JSONObject().put("error", message)

    private companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/**
 * The Relay's download cache: a relay.response whose download content is too large for one
 * envelope keeps its cacheId but carries a downloadUrl instead of contentBase64; the bytes are then
 * fetched once over HTTP from /relay/files/{cacheId}.
 */
class StandInRelayCache {
    private val cached = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    fun offload(body: JSONObject): JSONObject {
        val content = body.optString("contentBase64")
        val cacheId = body.optString("cacheId")
        if (cacheId.isBlank() || content.length <= 950 * 1024) return body
        cached[cacheId] = Base64.getDecoder().decode(content)
        body.remove("contentBase64")
        return body.put("downloadUrl", "/relay/files/$cacheId")
    }

    fun serve(url: HttpUrl): MockResponse =
        cached.remove(url.pathSegments.last())?.let { MockResponse().setBody(Buffer().write(it)) }
            ?: MockResponse().setResponseCode(404).setBody("""{"error":"cache entry not found"}""")
}
