/*
 * Unit-checks, without the app, the two rules the file job relies on. shouldUseChunkUpload decides
 * by size whether an upload goes in chunks, with different tests for direct and relay uploads.
 * classifyFileOperationFailure maps a Base error or an IOException to a category, a retry flag and
 * a message.
 */
package com.obtabex.android

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the file job rests on: when an upload goes in chunks, and how a file failure is classed. */
class FilesRulesTest {
    @Test
    fun directUploadsChunkPast240KiBAndRelayUploadsPastA950KiBEnvelope() {
        fun payload(size: Int) = UploadPayload("a.bin", ByteArray(size))
        val small = JSONObject().put("contentBase64", "")
        // 240 KiB is 245,760 bytes and goes up whole; one byte more goes in chunks.
        assertFalse(shouldUseChunkUpload(payload(240 * 1024), small, relayEnabled = false))
        assertTrue(shouldUseChunkUpload(payload(240 * 1024 + 1), small, relayEnabled = false))
        // Over the relay only the serialized request counts, Base64 included.
        assertFalse(shouldUseChunkUpload(payload(600 * 1024), small, relayEnabled = true))
        // A 10-byte file still goes in chunks, because the serialized request is 950 × 1024
        // characters of Base64 plus its key and braces, which is past the envelope.
        assertTrue(shouldUseChunkUpload(payload(10), JSONObject().put("contentBase64", "x".repeat(950 * 1024)), relayEnabled = true))
    }

    @Test
    fun fileFailuresAreClassedFromTheBaseAnswerOrTheError() {
        fun http(status: Int, error: String) =
            classifyFileOperationFailure(FileOperationKind.Download, FileOperationScope.Base, BaseApiException(baseApiErrorFromHttp(status, JSONObject().put("error", error).toString())), "a.txt")
        // A hash mismatch is classed as Integrity and cannot be retried; fileName keeps only a.txt
        // from dir/a.txt.
        val refused = classifyFileOperationFailure(FileOperationKind.Upload, FileOperationScope.Session, BaseApiException(baseApiErrorFromHttp(400, """{"error":"sha256 hash mismatch"}""")), "dir/a.txt")
        assertEquals(FileOperationFailureCategory.Integrity to false, refused.category to refused.retryable)
        assertEquals("a.txt", refused.fileName)
        // The English copy titles an Integrity failure "File integrity" and passes the classified
        // message through unchanged.
        assertEquals(UiMessage.FileFailure("File integrity", refused.message), fileFailureMessage(UiCopy("en"), refused))
        assertEquals(FileOperationFailureCategory.NotFound to false, http(404, "file not found: f-1").let { it.category to it.retryable })
        // A 503 is classed as Network and can be retried, like the socket IOException below.
        assertEquals(FileOperationFailureCategory.Network to true, http(503, "base offline: b").let { it.category to it.retryable })
        val socket = classifyFileOperationFailure(FileOperationKind.Download, FileOperationScope.Base, IOException("Relay WebSocket is not connected"))
        assertEquals(FileOperationFailureCategory.Network to true, socket.category to socket.retryable)
        // An IOException about writing to Downloads is classed as Storage and cannot be retried.
        val storage = classifyFileOperationFailure(FileOperationKind.Download, FileOperationScope.Base, IOException("Cannot write a.txt to Downloads"))
        assertEquals(FileOperationFailureCategory.Storage to false, storage.category to storage.retryable)
    }
}
