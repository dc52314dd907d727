/*
 * Records diagnostic events as JSON lines in per-day files under the app's files directory, prunes
 * them by age, and bundles them into one JSON export saved to Downloads. On the recording path, a
 * context snapshot is built from the current Compose state values and wrapped with the event, and
 * any write failure is logged as a warning instead of being thrown. Every append and every export
 * first runs retention cleanup, which deletes dated files past the cutoff and trims the file
 * operation log by timestamp. Export reads the log files in name order and passes each line back
 * through the sanitizer, which redacts values under sensitive-looking keys and masks credentials
 * and local paths in text.
 */
package com.obtabex.android

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

const val LOCAL_DIAGNOSTIC_EVENT_SCHEMA = "grab-ai.android.local-diagnostic-event.v1"
const val LOCAL_DIAGNOSTIC_EXPORT_SCHEMA = "grab-ai.android.local-diagnostics.export.v1"
/**
 * Retention window shared by cleanup and written into the export header as "retentionDays".
 */
const val LOCAL_DIAGNOSTICS_RETENTION_DAYS = 7L

private const val LOCAL_DIAGNOSTICS_DIR = "diagnostics"
private const val LOCAL_DIAGNOSTIC_FILE_PREFIX = "local-diagnostics-"
private const val LOCAL_DIAGNOSTIC_FILE_SUFFIX = ".jsonl"
private const val FILE_OPERATION_LOG_NAME_FOR_EXPORT = "file-operations.jsonl"
private const val MAX_EXPORT_LINE_LENGTH = 8_000
private const val MAX_DIAGNOSTIC_TEXT_LENGTH = 1_600
private const val MAX_DIAGNOSTIC_STACK_LENGTH = 6_000

fun androidLocalDiagnosticDeviceInfo(
    context: Context,
    relayDeviceId: String,
    relayDeviceName: String,
): LocalDiagnosticDeviceInfo {
    // A blank relay device name falls back to androidDeviceName(); the Build fields become "" when
    // null.
    return LocalDiagnosticDeviceInfo(
        deviceId = relayDeviceId,
        deviceName = relayDeviceName.ifBlank { androidDeviceName() },
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        brand = Build.BRAND.orEmpty(),
        sdkInt = Build.VERSION.SDK_INT,
        fingerprint = androidFingerprint(context, relayDeviceId),
    )
}

/**
 * Blank keys are skipped and null values are stored as JSONObject.NULL so the key still appears; a
 * repeated key keeps the last value because put replaces it.
 */
fun diagnosticDetails(vararg entries: Pair<String, Any?>): JSONObject {
    val json = JSONObject()
    entries.forEach { (key, value) ->
        if (key.isNotBlank()) {
            json.put(key, value ?: JSONObject.NULL)
        }
    }
    return json
}

fun recordAndroidLocalDiagnostic(context: Context, event: LocalDiagnosticEvent) {
    // Exceptions, including the IOException thrown when the diagnostics directory cannot be
    // created, are caught here, so a failed diagnostic write never propagates to the caller.
    runCatching { appendLocalDiagnosticEvent(context.filesDir, event) }
        .onFailure { error ->
            Log.w("GrabAI", "local diagnostic log write failed error=${error.message}", error)
        }
}

internal fun localDiagnosticContext(
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    activeWebSocket: MutableState<WebSocket?>,
    relayUrl: MutableState<String>,
    baseUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    selectedAgentId: MutableState<String?>,
): LocalDiagnosticContext {
    // The snapshot reads each MutableState's value at call time; later changes do not affect an
    // event already built.
    val relay = relayEnabled.value
    // Relay mode reports the relay connection state and URL; direct mode reports whether a socket
    // is open and the Base URL.
    val state = if (relay) {
        (relayConnectionState.value ?: RelayConnectionState.DISCONNECTED).name.lowercase(Locale.ROOT)
    } else {
        // In direct mode the state reflects only whether a WebSocket reference is held, not its
        // handshake status.
        if (activeWebSocket.value != null) "connected" else "disconnected"
    }
    return LocalDiagnosticContext(
        appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
        device = androidLocalDiagnosticDeviceInfo(context, relayDeviceId, relayDeviceName.value),
        connection = LocalDiagnosticConnectionInfo(
            mode = if (relay) "relay" else "direct",
            state = state,
            baseUrl = if (relay) relayUrl.value else baseUrl.value,
            relayRoom = if (relay) relayRoom.value else "",
            selectedBaseId = selectedAgentId.value.orEmpty(),
            selectedBaseName = currentBaseName,
            targetBaseOnline = targetBaseOnline,
        ),
    )
}

/**
 * The error string becomes the event message and the throwable goes to the event's error field.
 */
internal fun recordLocalDiagnostic(
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    activeWebSocket: MutableState<WebSocket?>,
    relayUrl: MutableState<String>,
    baseUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    selectedAgentId: MutableState<String?>,
    category: String,
    operation: String,
    status: String,
    error: String = "",
    details: JSONObject = JSONObject(),
    throwable: Throwable? = null,
) {
    recordAndroidLocalDiagnostic(
        context,
        LocalDiagnosticEvent(
            category = category,
            operation = operation,
            status = status,
            message = error,
            details = details,
            error = throwable,
            context = localDiagnosticContext(
                context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
                relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId,
            ),
        ),
    )
}

/**
 * The file is chosen by the UTC date of now, so events from one UTC day share a file. Cleanup runs
 * before each append, which keeps retention enforced even if export is never used.
 */
fun appendLocalDiagnosticEvent(
    rootDir: File,
    event: LocalDiagnosticEvent,
    now: Instant = Instant.now(),
): File {
    cleanupAndroidDiagnosticLogs(rootDir, now)
    val directory = diagnosticsDirectory(rootDir)
    val file = File(directory, localDiagnosticFileName(now))
    // Exactly one JSON object per line, stamped with the ISO-8601 instant; the trailing newline
    // keeps the file valid JSONL for later appends.
    file.appendText(event.toJson(now.toString()).toString() + "\n", Charsets.UTF_8)
    return file
}

fun exportAndroidLocalDiagnostics(
    context: Context,
    diagnosticContext: LocalDiagnosticContext,
    now: Instant = Instant.now(),
): LocalDiagnosticsExportResult {
    val payload = buildLocalDiagnosticsExport(
        rootDir = context.filesDir,
        diagnosticContext = diagnosticContext,
        now = now,
    )
    saveToDownloads(context, payload.fileName, payload.bytes)
    return LocalDiagnosticsExportResult(
        fileName = payload.fileName,
        eventCount = payload.eventCount,
        logFileCount = payload.logFileCount,
    )
}

fun buildLocalDiagnosticsExport(
    rootDir: File,
    diagnosticContext: LocalDiagnosticContext,
    now: Instant = Instant.now(),
): LocalDiagnosticsExportPayload {
    // Cleanup runs before reading so expired events are never exported.
    cleanupAndroidDiagnosticLogs(rootDir, now)
    val files = diagnosticLogFiles(rootDir)
    val events = JSONArray()
    val fileSummaries = JSONArray()
    var eventCount = 0
    for (file in files) {
        // Blank lines are dropped before indexing, so "sourceLine" counts non-blank lines, not
        // physical line numbers.
        val lines = file.readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() }
        var fileEventCount = 0
        lines.forEachIndexed { index, line ->
            val item = parseDiagnosticLine(
                fileName = file.name,
                lineNumber = index + 1,
                line = line,
            )
            events.put(item)
            fileEventCount++
            eventCount++
        }
        fileSummaries.put(
            JSONObject()
                .put("name", file.name)
                .put("lineCount", fileEventCount),
        )
    }
    val export = JSONObject()
        .put("schema", LOCAL_DIAGNOSTIC_EXPORT_SCHEMA)
        .put("exportedAt", now.toString())
        .put("retentionDays", LOCAL_DIAGNOSTICS_RETENTION_DAYS)
        .put("eventCount", eventCount)
        .put("logFileCount", files.size)
        .put("app", diagnosticContext.toJson().optJSONObject("app") ?: JSONObject())
        .put("device", diagnosticContext.device.toJson())
        .put("connection", diagnosticContext.connection.toJson())
        .put("files", fileSummaries)
        .put("events", events)
    return LocalDiagnosticsExportPayload(
        fileName = diagnosticsExportFileName(now),
        bytes = export.toString(2).toByteArray(Charsets.UTF_8),
        eventCount = eventCount,
        logFileCount = files.size,
    )
}

/**
 * The return value mixes two units: whole dated files deleted plus individual lines removed from
 * the file operation log.
 */
fun cleanupAndroidDiagnosticLogs(
    rootDir: File,
    now: Instant = Instant.now(),
    retentionDays: Long = LOCAL_DIAGNOSTICS_RETENTION_DAYS,
): Int {
    val directory = File(rootDir, LOCAL_DIAGNOSTICS_DIR)
    if (!directory.exists()) return 0

    // Example: with now at 10:00 UTC on day D and seven retention days, cutoff is 10:00 on D-7 and
    // cutoffDate is D-7. The file for D-7 is kept because the comparison is strict, and the file
    // for D-8 is deleted.
    val cutoff = now.minus(Duration.ofDays(retentionDays))
    val cutoffDate = cutoff.atOffset(ZoneOffset.UTC).toLocalDate()
    var cleaned = 0
    // Dated log files are deleted whole; the file operation log is trimmed line by line.
    directory.listFiles().orEmpty().forEach { file ->
        when {
            isLocalDiagnosticFileOlderThan(file, cutoffDate) -> {
                if (file.delete()) cleaned += 1
            }
            file.name == FILE_OPERATION_LOG_NAME_FOR_EXPORT -> {
                cleaned += cleanupJsonlFileByTimestamp(file, cutoff)
            }
        }
    }
    return cleaned
}

private fun diagnosticsDirectory(rootDir: File): File {
    val directory = File(rootDir, LOCAL_DIAGNOSTICS_DIR)
    if (!directory.exists() && !directory.mkdirs()) {
        throw IOException("Cannot create diagnostics directory")
    }
    return directory
}

private fun diagnosticLogFiles(rootDir: File): List<File> {
    val directory = File(rootDir, LOCAL_DIAGNOSTICS_DIR)
    if (!directory.exists()) return emptyList()
    // Dated names use ISO dates, so sorting by name is chronological; "file-operations.jsonl"
    // sorts before all "local-diagnostics-" files.
    return directory.listFiles().orEmpty()
        .filter { it.isFile && (isLocalDiagnosticFile(it) || it.name == FILE_OPERATION_LOG_NAME_FOR_EXPORT) }
        .sortedBy { it.name }
}

private fun parseDiagnosticLine(
    fileName: String,
    lineNumber: Int,
    line: String,
): JSONObject {
    // Truncating to 8,000 characters happens before parsing, so an overlong line usually fails to
    // parse and falls through to the raw-line record below.
    val truncated = line.trim().take(MAX_EXPORT_LINE_LENGTH)
    return runCatching {
        // Stored events are sanitized again on export, so entries written earlier also get the
        // current redaction rules.
        sanitizeDiagnosticJson(JSONObject(truncated))
            .put("sourceFile", fileName.sanitizeDiagnosticText())
            .put("sourceLine", lineNumber)
    }.getOrElse {
        // Unparseable lines are still exported as a sanitized message, so no line disappears from
        // the export silently.
        JSONObject()
            .put("schema", "grab-ai.android.local-diagnostic-raw-line.v1")
            .put("sourceFile", fileName.sanitizeDiagnosticText())
            .put("sourceLine", lineNumber)
            .put("message", truncated.sanitizeDiagnosticText())
    }
}

private fun cleanupJsonlFileByTimestamp(file: File, cutoffInstant: Instant): Int {
    if (!file.isFile) return 0
    val lines = file.readLines(Charsets.UTF_8)
    // Lines without a parseable timestamp are kept.
    val kept = lines.filter { line ->
        val timestamp = runCatching {
            JSONObject(line).optString("timestamp")
        }.getOrNull().orEmpty()
        val instant = runCatching { Instant.parse(timestamp) }.getOrNull()
        // A line is kept when it has no timestamp, when the timestamp fails Instant.parse, or when
        // it is at or after the cutoff.
        instant == null || !instant.isBefore(cutoffInstant)
    }
    // The file is left untouched when nothing would be removed.
    if (kept.size == lines.size) return 0
    // The newline postfix is added only when lines remain, so a fully expired log becomes an empty
    // file.
    file.writeText(kept.joinToString(separator = "\n", postfix = if (kept.isNotEmpty()) "\n" else ""), Charsets.UTF_8)
    return lines.size - kept.size
}

private fun isLocalDiagnosticFile(file: File): Boolean {
    return file.name.startsWith(LOCAL_DIAGNOSTIC_FILE_PREFIX) &&
        file.name.endsWith(LOCAL_DIAGNOSTIC_FILE_SUFFIX)
}

private fun isLocalDiagnosticFileOlderThan(file: File, cutoffDate: LocalDate): Boolean {
    if (!isLocalDiagnosticFile(file)) return false
    val datePart = file.name
        .removePrefix(LOCAL_DIAGNOSTIC_FILE_PREFIX)
        .removeSuffix(LOCAL_DIAGNOSTIC_FILE_SUFFIX)
    // A name whose middle is not an ISO date is never treated as expired and is never deleted.
    val date = runCatching { LocalDate.parse(datePart) }.getOrNull() ?: return false
    return date.isBefore(cutoffDate)
}

private fun localDiagnosticFileName(now: Instant): String {
    return LOCAL_DIAGNOSTIC_FILE_PREFIX +
        LocalDate.ofInstant(now, ZoneOffset.UTC).toString() +
        LOCAL_DIAGNOSTIC_FILE_SUFFIX
}

private fun diagnosticsExportFileName(now: Instant): String {
    // This yields names like grab-ai-android-diagnostics-YYYYMMDD-HHMMSSZ.json, always in UTC.
    return "grab-ai-android-diagnostics-" +
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC)
            .format(now) +
        ".json"
}

/**
 * Each field is sanitized separately; the stack gets the larger 6,000-character cap.
 */
internal fun diagnosticErrorJson(error: Throwable): JSONObject {
    return JSONObject()
        .put("type", error::class.java.name.sanitizeDiagnosticText())
        .put("message", error.shortMessage().sanitizeDiagnosticText())
        .put("stack", error.stackTraceString().sanitizeDiagnosticText(MAX_DIAGNOSTIC_STACK_LENGTH))
}

internal fun sanitizeDiagnosticJson(json: JSONObject): JSONObject {
    val result = JSONObject()
    json.keys().forEach { key ->
        val value = json.opt(key)
        result.put(key, sanitizeDiagnosticValue(key, value))
    }
    return result
}

private fun sanitizeDiagnosticArray(array: JSONArray): JSONArray {
    val result = JSONArray()
    for (index in 0 until array.length()) {
        result.put(sanitizeDiagnosticValue("", array.opt(index)))
    }
    return result
}

/**
 * The null check comes before the key check, so a null under a sensitive key stays null. A
 * sensitive key replaces its whole value, even a nested object or array, with one placeholder
 * string. Array elements are passed an empty key, so only keys inside nested objects can trigger
 * redaction.
 */
private fun sanitizeDiagnosticValue(key: String, value: Any?): Any {
    if (value == null || value == JSONObject.NULL) return JSONObject.NULL
    if (isSensitiveDiagnosticKey(key)) return redactedValueForKey(key)
    return when (value) {
        is JSONObject -> sanitizeDiagnosticJson(value)
        is JSONArray -> sanitizeDiagnosticArray(value)
        is String -> value.sanitizeDiagnosticText()
        is Number,
        is Boolean,
        -> value
        else -> value.toString().sanitizeDiagnosticText()
    }
}

private fun isSensitiveDiagnosticKey(key: String): Boolean {
    val normalized = key.lowercase(Locale.ROOT)
    // Matching is by substring, so keys such as "filePath", "rawValue" or even "drawer" (it
    // contains "raw") are redacted; only "body" must match exactly.
    return normalized.contains("token") ||
        normalized.contains("secret") ||
        normalized.contains("authorization") ||
        normalized.contains("password") ||
        normalized.contains("contentbase64") ||
        normalized.contains("downloadurl") ||
        normalized == "body" ||
        normalized.contains("payload") ||
        normalized.contains("raw") ||
        normalized.contains("path")
}

private fun redactedValueForKey(key: String): String {
    val normalized = key.lowercase(Locale.ROOT)
    // For example, "filePath" becomes "<redacted-path>" and "relayToken" becomes "<redacted>".
    return if (normalized.contains("path")) "<redacted-path>" else "<redacted>"
}

// Masks credential-like "key=value" pairs and local file paths, then caps the length.
fun String.sanitizeDiagnosticText(maxLength: Int = MAX_DIAGNOSTIC_TEXT_LENGTH): String {
    // Credential pairs keep the matched key text but always use "=", so "token: abc" becomes
    // "token=<redacted>". Drive-letter paths such as "C:\x" and paths under /users/, /home/ or
    // /data/data/ become "<redacted-path>". Masking runs before truncation, so the length cap
    // applies to the redacted text.
    val sanitized = this
        .trim()
        .replace(
            Regex("""(?i)(authorization|token|secret|password|pairToken|relayToken|contentBase64|downloadUrl)\s*[:=]\s*[^\s,;]+"""),
        ) { match ->
            "${match.groupValues[1]}=<redacted>"
        }
        .replace(Regex("""(?i)\b[a-z]:[/\\][^\s,;]+"""), "<redacted-path>")
        .replace(Regex("""(?i)(/users/|/home/|/data/data/)[^\s,;]+"""), "<redacted-path>")
    return if (sanitized.length <= maxLength) sanitized else sanitized.take(maxLength)
}

private fun Throwable.stackTraceString(): String {
    // printStackTrace writes the full trace, including any cause chain, into the in-memory writer.
    return StringWriter().use { writer ->
        PrintWriter(writer).use { printWriter -> printStackTrace(printWriter) }
        writer.toString()
    }
}

internal fun sanitizeEndpoint(value: String): String {
    val raw = value.trim()
    if (raw.isBlank()) return ""
    return runCatching {
        val uri = URI(raw)
        val scheme = uri.scheme?.takeIf { it.isNotBlank() } ?: return@runCatching raw.substringBefore("?")
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return@runCatching "$scheme://<redacted-host>"
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        "$scheme://$host$port"
    }.getOrDefault(raw.substringBefore("?").sanitizeDiagnosticText())
}
