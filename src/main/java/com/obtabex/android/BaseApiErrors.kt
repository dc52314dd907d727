/*
 * Turns either a raw HTTP response or a relay response object into a BaseApiError. Both entry
 * points collect a structured detail object, if one carries a "code", and a fallback reason text,
 * then hand both to one shared builder. Fields the server leaves out are derived: the code from
 * the status and keywords in the reason, the message from the code, and the retry flag from the
 * status and code. Reasons are trimmed and capped in length before they are stored.
 */
package com.obtabex.android

import org.json.JSONObject

/**
 * Upper bound in characters on a stored reason; a longer body, such as a whole HTML error page, is
 * cut to this length.
 */
private const val MAX_API_ERROR_REASON_LENGTH = 2_000

fun baseApiErrorFromHttp(
    status: Int,
    body: String,
    correlationId: String = "",
): BaseApiError {
    // A body that is not a JSON object, such as HTML, plain text or an empty body, gives null. The
    // raw body then becomes the reason. Example: 503 with body "Service Unavailable" gives code
    // "service_unavailable", retryable true.
    val json = body.toJsonObjectOrNull()
    return baseApiErrorFromDetail(
        status = status,
        detail = json?.takeIf { it.has("code") },
        fallbackReason = json?.let(::fallbackReason) ?: body,
        fallbackCorrelationId = correlationId,
    )
}

fun baseApiErrorFromRelay(
    response: JSONObject,
    requestId: String,
): BaseApiError {
    // A relay response with no status is treated as a 500.
    val status = response.optInt("status", 500)
    // errorDetail takes priority; otherwise an object body counts as the detail only when it has a
    // code.
    val detail = response.optJSONObject("errorDetail")
        ?: response.optJSONObject("body")?.takeIf { it.has("code") }
    // The reason is the first non-blank of: the top-level error text, a reason-like field of an
    // object body, then the body read as text.
    val reason = response.optString("error").ifBlank {
        response.optJSONObject("body")?.let(::fallbackReason).orEmpty()
    }.ifBlank {
        response.optString("body")
    }
    return baseApiErrorFromDetail(status, detail, reason, requestId)
}

private fun baseApiErrorFromDetail(
    status: Int,
    detail: JSONObject?,
    fallbackReason: String,
    fallbackCorrelationId: String,
): BaseApiError {
    if (detail != null) {
        // A status inside the detail overrides the transport status, and code and retry choice
        // then use that status.
        val resolvedStatus = detail.optInt("status", status)
        val reason = normalizedReason(
            detail.optString("reason").ifBlank { fallbackReason }.ifBlank { detail.optString("message") },
        )
        val code = detail.optString("code").ifBlank { codeForApiError(resolvedStatus, reason) }
        val message = detail.optString("message").ifBlank { messageForApiCode(code) }
        // An explicit retryable in the detail is kept as given, even when it is false; only when
        // it is absent do the status and code rules decide.
        val retryable = if (detail.has("retryable")) {
            detail.optBoolean("retryable", false)
        } else {
            retryableForApiError(resolvedStatus, code)
        }
        return BaseApiError(
            status = resolvedStatus,
            code = code,
            messageText = message,
            reason = reason,
            retryable = retryable,
            correlationId = detail.optString("correlationId").ifBlank { fallbackCorrelationId }.trim(),
            details = detail.optJSONObject("details")?.let { JSONObject(it.toString()) },
        )
    }

    // Without a detail, the code, message and retry flag all come from the status and the fallback
    // reason.
    val reason = normalizedReason(fallbackReason)
    val code = codeForApiError(status, reason)
    return BaseApiError(
        status = status,
        code = code,
        messageText = messageForApiCode(code),
        reason = reason,
        retryable = retryableForApiError(status, code),
        correlationId = fallbackCorrelationId.trim(),
    )
}

/**
 * Returns the first non-blank of reason, message, error or detail, else the whole JSON text.
 * Example: {"error":"base offline"} gives "base offline", which maps to code base_offline.
 */
private fun fallbackReason(root: JSONObject): String =
    root.firstString("reason", "message", "error", "detail").ifBlank { root.toString() }

private fun JSONObject.firstString(vararg fields: String): String {
    for (field in fields) {
        val value = optString(field)
        if (value.isNotBlank()) {
            return value
        }
    }
    return ""
}

/**
 * Only text that starts with "{" after trimming is parsed, and malformed JSON gives null instead
 * of throwing.
 */
private fun String.toJsonObjectOrNull(): JSONObject? {
    val trimmed = trim()
    if (trimmed.isBlank() || !trimmed.startsWith("{")) {
        return null
    }
    return runCatching { JSONObject(trimmed) }.getOrNull()
}

private fun normalizedReason(reason: String): String {
    val trimmed = reason.trim()
    if (trimmed.length <= MAX_API_ERROR_REASON_LENGTH) {
        return trimmed
    }
    return trimmed.take(MAX_API_ERROR_REASON_LENGTH)
}

/**
 * Reason keywords are checked before the status. So a 500 whose reason says "session stale"
 * becomes session_stale, and a 404 that mentions "permission" becomes permission_denied. 429
 * reaches request_failed, while 502 becomes internal_error.
 */
private fun codeForApiError(status: Int, reason: String): String {
    val normalized = reason.lowercase()
    return when {
        normalized.contains("upgrade_required") -> "upgrade_required"
        normalized.contains("unsupported") -> "unsupported"
        normalized.contains("base offline") || normalized.contains("no online base") -> "base_offline"
        normalized.contains("session stale") ||
            normalized.contains("session validation failed") ||
            normalized.contains("belongs to another room") ||
            normalized.contains("belongs to another base") -> "session_stale"
        status == 403 || normalized.contains("permission") || normalized.contains("admin required") -> "permission_denied"
        status == 404 -> "not_found"
        status == 408 || status == 504 || normalized.contains("timed out") || normalized.contains("timeout") -> "timeout"
        status == 409 -> "conflict"
        status == 400 -> "bad_request"
        status == 503 -> "service_unavailable"
        status >= 500 -> "internal_error"
        else -> "request_failed"
    }
}

/**
 * Any other code, including a blank one, maps to "Request failed".
 */
internal fun messageForApiCode(code: String): String =
    when (code) {
        "upgrade_required" -> "Host upgrade required"
        "unsupported" -> "Unsupported"
        "service_unavailable" -> "Service unavailable"
        "conflict" -> "Conflict"
        "base_offline" -> "Base is offline"
        "session_stale" -> "Session state is stale"
        "permission_denied" -> "Permission denied"
        "not_found" -> "Not found"
        "timeout" -> "Request timed out"
        "bad_request" -> "Invalid request"
        "internal_error" -> "Internal error"
        else -> "Request failed"
    }

/**
 * Either the code or the status can make an error retryable. A 429 is retryable even though its
 * code is request_failed, and a 500 with "timeout" in its reason is retryable through its code.
 */
private fun retryableForApiError(status: Int, code: String): Boolean =
    code == "timeout" ||
        code == "service_unavailable" ||
        code == "base_offline" ||
        status == 408 ||
        status == 429 ||
        status == 503 ||
        status == 502 ||
        status == 504
