/*
 * Holds one classified file-operation failure and renders it as the JSON object written on each
 * log line, with the enum fields stored by their wireName.
 */
package com.obtabex.android

import java.time.Instant
import org.json.JSONObject

internal data class FileOperationFailure(
    val operation: FileOperationKind,
    val scope: FileOperationScope,
    val category: FileOperationFailureCategory,
    val retryable: Boolean,
    val message: String,
    val correlationId: String = "",
    val fileName: String = "",
    val fileId: String = "",
    val sessionId: String = "",
    val errorType: String = "",
) {
    /**
     * The timestamp defaults to the current instant in ISO-8601 UTC form, and passing one lets
     * callers fix it. Empty optional fields are written as empty strings, so every line carries
     * all twelve keys.
     */
    fun toJson(timestamp: String = Instant.now().toString()): JSONObject {
        return JSONObject()
            .put("schema", "grab-ai.android.file-operation-failure.v1")
            .put("timestamp", timestamp)
            .put("operation", operation.wireName)
            .put("scope", scope.wireName)
            .put("category", category.wireName)
            .put("retryable", retryable)
            .put("message", message)
            .put("correlationId", correlationId)
            .put("fileName", fileName)
            .put("fileId", fileId)
            .put("sessionId", sessionId)
            .put("errorType", errorType)
    }
}
