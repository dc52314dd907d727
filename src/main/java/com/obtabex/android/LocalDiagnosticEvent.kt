/*
 * Builds one diagnostic event as JSON: a fixed schema tag, a timestamp, sanitized text fields and
 * details, then the context's app, device and connection sections, plus an error section when a
 * throwable is attached.
 */
package com.obtabex.android

import java.time.Instant

import org.json.JSONObject

data class LocalDiagnosticEvent(
    val category: String,
    val operation: String,
    val status: String,
    val message: String = "",
    val details: JSONObject = JSONObject(),
    val error: Throwable? = null,
    val context: LocalDiagnosticContext,
) {
    /**
     * The timestamp defaults to the current instant in ISO-8601 text, so callers may pass their
     * own string instead.
     */
    fun toJson(timestamp: String = Instant.now().toString()): JSONObject {
        val event =
            JSONObject()
                .put("schema", "grab-ai.android.local-diagnostic-event.v1")
                .put("timestamp", timestamp)
                .put("category", category.sanitizeDiagnosticText())
                .put("operation", operation.sanitizeDiagnosticText())
                .put("status", status.sanitizeDiagnosticText())
                .put("message", message.sanitizeDiagnosticText())
                .put("details", sanitizeDiagnosticJson(details))

        // Context sections are copied to the top level of the event.
        val contextJson = context.toJson()
        // Absent sections fall back to empty objects, keeping the app, device and connection keys
        // present.
        event
            .put("app", contextJson.optJSONObject("app") ?: JSONObject())
            .put("device", contextJson.optJSONObject("device") ?: JSONObject())
            .put("connection", contextJson.optJSONObject("connection") ?: JSONObject())

        // With no error, the error key is left out rather than written as null.
        error?.let { event.put("error", diagnosticErrorJson(it)) }
        return event
    }
}
