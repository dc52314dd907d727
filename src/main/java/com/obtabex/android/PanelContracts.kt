/*
 * Builds the JSON payloads that pass between a panel host and its panels: command events,
 * lifecycle events, permission-change notices, UI context and standard state objects. Every
 * lifecycle builder starts from one shared base that sets the schema, the type, the panelId and a
 * normalized phase. Identifiers are trimmed, and a blank one throws IllegalArgumentException.
 * Enumerated fields such as theme, language, density and state code fall back to a default on any
 * unknown value. Errors pass from panelStateFromThrowable, either through panelStateFromBaseError
 * or through a message heuristic, into panelStandardState, which fills the title and the default
 * message from the normalized code.
 */
package com.obtabex.android

import java.io.IOException
import java.util.Locale

import org.json.JSONObject

const val PANEL_LIFECYCLE_SCHEMA = "grab-ai.windows-client.panel-lifecycle.v1"
const val PANEL_STATE_SCHEMA = "grab-ai.windows-client.panel-state.v1"
const val PANEL_UI_CONTEXT_SCHEMA = "grab-ai.windows-client.ui-context.v1"
const val PANEL_PERMISSION_RUNTIME_SCHEMA = "grab-ai.windows-client.permission-runtime.v1"
const val PANEL_LIFECYCLE_TYPE = "host.panel.lifecycle"
const val PANEL_UI_CONTEXT_TYPE = "host.ui.context"

fun panelHostCommandEvent(
    panelId: String,
    type: String,
    docked: Boolean? = null
): JSONObject = JSONObject()
    .put("type", requireEventType(type))
    .put("panelId", requireContractId(panelId, "panelId"))
    .apply {
        // The docked key is written only when the caller passes a value; a null leaves the key out
        // rather than storing a JSON null.
        if (docked != null) put("docked", docked)
    }

fun panelLifecycleEvent(
    panelId: String,
    phase: String
): JSONObject = panelLifecycleBase(panelId, phase)

fun panelVisibilityEvent(
    panelId: String,
    visible: Boolean,
    collapsed: Boolean
): JSONObject = panelLifecycleBase(panelId, "visibility")
    .put("visible", visible)
    .put("collapsed", collapsed)

fun panelFocusEvent(
    panelId: String,
    focused: Boolean
): JSONObject = panelLifecycleBase(panelId, "focus")
    .put("focused", focused)

fun panelLayoutEvent(
    panelId: String,
    opened: Boolean,
    collapsed: Boolean,
    docked: Boolean,
    offsetX: Double,
    offsetY: Double,
    width: Double,
    height: Double
): JSONObject = panelLifecycleBase(panelId, "layout")
    .put(
        "layout",
        JSONObject()
            .put("opened", opened)
            .put("collapsed", collapsed)
            .put("docked", docked)
            .put("offsetX", offsetX)
            .put("offsetY", offsetY)
            .put("width", width)
            .put("height", height)
    )

/**
 * Only the two ids are validated; permission, decision, operation, runtimePolicy and correlationId
 * are just trimmed, so they may be stored as empty strings.
 */
fun panelPermissionChangedEvent(
    componentId: String,
    panelId: String,
    permission: String,
    decision: String,
    operation: String,
    runtimePolicy: String,
    correlationId: String = ""
): JSONObject = JSONObject()
    .put("schema", PANEL_PERMISSION_RUNTIME_SCHEMA)
    .put("type", "host.permission.changed")
    .put("componentId", requireContractId(componentId, "componentId"))
    .put("panelId", requireContractId(panelId, "panelId"))
    .put("permission", permission.trim())
    .put("decision", decision.trim())
    .put("operation", operation.trim())
    .put("runtimePolicy", runtimePolicy.trim())
    .put("correlationId", correlationId.trim())

/**
 * A blank locale is derived from the language: locale "" with language "EN" gives "en-US", and
 * language "fr" gives "zh-CN".
 */
fun androidUiContext(
    theme: String = "",
    language: String = "",
    density: String = "",
    locale: String = ""
): JSONObject = JSONObject()
    .put("type", PANEL_UI_CONTEXT_TYPE)
    .put("schema", PANEL_UI_CONTEXT_SCHEMA)
    .put("theme", normalizePanelTheme(theme))
    .put("language", normalizePanelLanguage(language))
    .put("density", normalizePanelDensity(density))
    .put("locale", normalizePanelLocale(locale.ifBlank { panelLocaleForLanguage(language) }))

fun panelStandardState(
    code: String,
    message: String = "",
    source: String = "host",
    httpStatus: Int = 0,
    retryable: Boolean = false,
    correlationId: String = ""
): JSONObject {
    // The state and code keys carry the same normalized value, so an unknown code such as "crash"
    // becomes "error" with the title "Panel error".
    val normalizedCode = normalizePanelStateCode(code)
    return JSONObject()
        .put("schema", PANEL_STATE_SCHEMA)
        .put("state", normalizedCode)
        .put("code", normalizedCode)
        .put("title", panelStateTitle(normalizedCode))
        .put("message", message.trim().ifBlank { panelStateTitle(normalizedCode) })
        .put("source", source.trim().ifBlank { "host" })
        .apply {
            // Optional keys appear only when they carry information: an httpStatus of 0 or below,
            // a false retryable and a blank correlationId are all omitted.
            if (httpStatus > 0) put("httpStatus", httpStatus)
            if (retryable) put("retryable", true)
            if (correlationId.isNotBlank()) put("correlationId", correlationId.trim())
        }
}

fun panelStateFromBaseError(
    httpStatus: Int,
    code: String,
    message: String,
    retryable: Boolean = false,
    correlationId: String = ""
): JSONObject {
    // The base code and the HTTP status decide the panel code together, and the original status is
    // kept in the state.
    val panelCode = panelCodeForBaseError(httpStatus, code)
    return panelStandardState(
        code = panelCode,
        message = message.ifBlank { "Panel error" },
        source = "base",
        httpStatus = httpStatus,
        retryable = retryable,
        correlationId = correlationId
    )
}

fun panelStateFromThrowable(error: Throwable): JSONObject {
    // API exceptions already carry structured status, code, retryable and correlation fields, so
    // no text parsing is needed for them.
    if (error is BaseApiException) {
        return panelStateFromBaseError(
            httpStatus = error.apiError.status,
            code = error.apiError.code,
            message = error.shortMessage(),
            retryable = error.apiError.retryable,
            correlationId = error.apiError.correlationId
        )
    }
    // Other throwables expose their status only in the message text, so a message such as "Relay
    // HTTP 503 upstream" yields 503.
    val message = error.message.orEmpty()
    // HTTP status embedded in the message text, 0 when absent
    val statusCode = Regex("""(?:HTTP|Relay HTTP)\s+(\d{3})""")
        .find(message)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?: 0
    // Order matters because permission is checked first. An IOException with status 403 becomes
    // permission_denied, not offline. An IOException with no status in its text becomes offline. A
    // non-IO error with status 503 becomes error.
    val code = when {
        message.contains("permission_denied", ignoreCase = true) || statusCode == 403 -> "permission_denied"
        error is IOException && (
            statusCode == 0 ||
                statusCode == 503 ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("timed out", ignoreCase = true) ||
                message.contains("not connected", ignoreCase = true) ||
                message.contains("base_offline", ignoreCase = true)
            ) -> "offline"
        else -> "error"
    }
    // Source is "base" only when a status was parsed, and only offline is retryable. For example,
    // an IOException reading "connect timed out" gives offline, retryable true, source host and no
    // httpStatus key.
    return panelStandardState(
        code = code,
        message = message.ifBlank { error.javaClass.simpleName },
        source = if (statusCode > 0) "base" else "host",
        httpStatus = statusCode,
        retryable = code == "offline"
    )
}

/**
 * Any language other than "en", including blank, maps to "zh-CN".
 */
fun panelLocaleForLanguage(language: String): String = when (normalizePanelLanguage(language)) {
    "en" -> "en-US"
    else -> "zh-CN"
}

/**
 * The phase is trimmed and lowercased, so "Focus" is stored as "focus"; a blank panelId or phase
 * throws before anything is returned.
 */
private fun panelLifecycleBase(panelId: String, phase: String): JSONObject = JSONObject()
    .put("schema", PANEL_LIFECYCLE_SCHEMA)
    .put("type", PANEL_LIFECYCLE_TYPE)
    .put("panelId", requireContractId(panelId, "panelId"))
    .put("phase", requirePhase(phase))

private fun requireContractId(value: String, name: String): String {
    val normalized = value.trim()
    if (normalized.isBlank()) throw IllegalArgumentException("$name must not be blank.")
    return normalized
}

private fun requireEventType(type: String): String {
    val normalized = type.trim()
    if (normalized.isBlank()) throw IllegalArgumentException("event type must not be blank.")
    return normalized
}

private fun requirePhase(phase: String): String {
    val normalized = normalizeToken(phase)
    if (normalized.isBlank()) throw IllegalArgumentException("panel lifecycle phase must not be blank.")
    return normalized
}

private fun normalizePanelTheme(theme: String): String = when (normalizeToken(theme)) {
    "dark" -> "dark"
    "system" -> "system"
    else -> "light"
}

private fun normalizePanelLanguage(language: String): String = when (normalizeToken(language)) {
    "en" -> "en"
    else -> "zh"
}

private fun normalizePanelDensity(density: String): String = when (normalizeToken(density)) {
    "compact" -> "compact"
    "comfortable" -> "comfortable"
    else -> "standard"
}

/**
 * Underscores become hyphens, so "en_US" gives "en-US", and a blank value falls back to "zh-CN".
 * Case is left unchanged.
 */
private fun normalizePanelLocale(locale: String): String {
    val normalized = locale.trim().replace('_', '-')
    return normalized.ifBlank { "zh-CN" }
}

private fun normalizePanelStateCode(code: String): String = when (normalizeToken(code)) {
    "loading" -> "loading"
    "empty" -> "empty"
    "permission_denied" -> "permission_denied"
    "unavailable" -> "unavailable"
    "offline" -> "offline"
    "mounted" -> "mounted"
    else -> "error"
}

/**
 * A status of 0 counts as offline whatever the code is, so (0, "bad_request") gives offline, while
 * the 403 check runs first and wins over it.
 */
private fun panelCodeForBaseError(httpStatus: Int, code: String): String {
    val normalizedCode = normalizeToken(code)
    return when {
        httpStatus == 403 || normalizedCode == "permission_denied" -> "permission_denied"
        httpStatus == 0 || httpStatus == 503 || normalizedCode == "timeout" || normalizedCode == "base_offline" -> "offline"
        else -> "error"
    }
}

private fun panelStateTitle(code: String): String = when (code) {
    "loading" -> "Panel loading"
    "empty" -> "Panel empty"
    "permission_denied" -> "Permission required"
    "unavailable" -> "Panel unavailable"
    "offline" -> "Panel offline"
    "mounted" -> "Panel mounted"
    else -> "Panel error"
}

/**
 * Locale.ROOT keeps lowercasing independent of the device locale, so tokens such as "LOADING"
 * match under any locale.
 */
private fun normalizeToken(value: String): String = value.trim().lowercase(Locale.ROOT)
