/*
 * Holds one failed Base API call in normalized form, with a one-line display text and a JSON copy
 * of its fields.
 */
package com.obtabex.android

import org.json.JSONObject

data class BaseApiError(
    val status: Int,
    val code: String,
    val messageText: String,
    val reason: String,
    val retryable: Boolean,
    val correlationId: String,
    val details: JSONObject? = null,
) {
    /**
     * A blank code falls back to "request_failed", and a blank message falls back to the code's
     * default text. Example: code "timeout", empty message, reason "read timed out", correlationId
     * "c1" gives "timeout: Request timed out: read timed out (correlationId c1)".
     */
    fun displayMessage(): String {
        val safeCode = code.ifBlank { "request_failed" }
        val safeMessage = messageText.ifBlank { messageForApiCode(code) }
        val detail = if (reason.isNotBlank() && reason != messageText) ": $reason" else ""
        val correlation = if (correlationId.isBlank()) "" else " (correlationId $correlationId)"
        return "$safeCode: $safeMessage$detail$correlation"
    }

    fun toJson(): JSONObject =
        JSONObject()
            .put("status", status)
            .put("code", code)
            .put("message", messageText)
            .put("reason", reason)
            .put("retryable", retryable)
            .put("correlationId", correlationId)
            .also { json ->
                details?.let { json.put("details", JSONObject(it.toString())) }
            }
}
