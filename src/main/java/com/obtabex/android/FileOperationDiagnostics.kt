/*
 * Turns an exception from a file upload, download or delete into a FileOperationFailure and
 * appends it to a JSON Lines log under the app's files directory. classifyFileOperationFailure
 * chooses a category and retry flag, either from the structured fields of a BaseApiException or
 * from the root cause's type plus keywords in the message. recordFileOperationFailure then passes
 * the result to appendFileOperationFailureLog and swallows any write error. Messages are trimmed
 * and capped before they are stored, and file names pass through simpleFileName.
 */
package com.obtabex.android

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

private const val FILE_OPERATION_LOG_DIR = "diagnostics"
private const val FILE_OPERATION_LOG_NAME = "file-operations.jsonl"
private const val FILE_OPERATION_LOG_SCHEMA = "grab-ai.android.file-operation-failure.v1"
/**
 * Longer messages are cut to this many characters, not rejected.
 */
private const val MAX_FILE_FAILURE_MESSAGE_LENGTH = 1200

internal fun classifyFileOperationFailure(
    operation: FileOperationKind,
    scope: FileOperationScope,
    error: Throwable,
    fileName: String = "",
    fileId: String = "",
    sessionId: String = "",
): FileOperationFailure {
    val root = rootCause(error)
    // Only the thrown exception itself is checked, not its causes, so a BaseApiException wrapped
    // in another exception goes down the keyword path below. In this branch errorType is the outer
    // class, while the keyword path reports the root cause's class.
    if (error is BaseApiException) {
        val apiError = error.apiError
        val category = categoryForBaseApiError(apiError)
        // Retryable when the API error says so, and also whenever the category is Network, even if
        // apiError.retryable is false.
        return FileOperationFailure(
            operation = operation,
            scope = scope,
            category = category,
            retryable = apiError.retryable || category == FileOperationFailureCategory.Network,
            message = sanitizeFailureMessage(apiError.displayMessage()),
            correlationId = apiError.correlationId,
            fileName = fileName.simpleFileNameOrBlank(),
            fileId = fileId,
            sessionId = sessionId,
            errorType = error::class.java.simpleName,
        )
    }

    // The message comes from the outer error while the type checks use the root cause, so keywords
    // in a wrapper's message still count.
    val message = sanitizeFailureMessage(error.shortMessage())
    val category = categoryForThrowable(root, message)
    return FileOperationFailure(
        operation = operation,
        scope = scope,
        category = category,
        retryable = category == FileOperationFailureCategory.Network,
        message = message,
        fileName = fileName.simpleFileNameOrBlank(),
        fileId = fileId,
        sessionId = sessionId,
        errorType = root::class.java.simpleName,
    )
}

internal fun recordFileOperationFailure(context: Context, failure: FileOperationFailure) {
    // Any exception from the write is logged with Log.w and dropped, so recording a failure never
    // throws to the caller.
    runCatching {
        appendFileOperationFailureLog(context.filesDir, failure)
    }.onFailure { error ->
        Log.w("GrabAI", "file operation failure log write failed error=${error.message}", error)
    }
}

internal fun appendFileOperationFailureLog(rootDir: File, failure: FileOperationFailure): File {
    // Cleanup runs on every append, before the diagnostics directory is created or written.
    cleanupAndroidDiagnosticLogs(rootDir)
    val diagnosticsDir = File(rootDir, FILE_OPERATION_LOG_DIR)
    // Throws only when the directory is absent and mkdirs reports failure; an existing directory
    // is reused.
    if (!diagnosticsDir.exists() && !diagnosticsDir.mkdirs()) {
        throw IOException("Cannot create diagnostics directory")
    }
    val logFile = File(diagnosticsDir, FILE_OPERATION_LOG_NAME)
    // Each call appends one JSON object plus a newline in UTF-8, so the file grows by one line per
    // recorded failure, and the timestamp is taken at write time.
    logFile.appendText(failure.toJson().toString() + "\n", Charsets.UTF_8)
    return logFile
}

private fun categoryForBaseApiError(error: BaseApiError): FileOperationFailureCategory {
    val code = error.code.lowercase()
    // messageText and reason are joined and lowercased, so the keyword checks ignore case.
    val message = "${error.messageText} ${error.reason}".lowercase()
    // Branches are tried in order and the first match wins. For example, status 413 with reason
    // "timeout" is FileTooLarge, not Network, and a 404 whose message mentions permission is
    // Permission.
    return when {
        error.status == 403 || code == "permission_denied" || message.contains("permission") -> FileOperationFailureCategory.Permission
        error.status == 404 || code == "not_found" -> FileOperationFailureCategory.NotFound
        error.status == 413 || code.contains("too_large") || code.contains("payload") ||
            message.contains("too large") ||
            message.contains("exceed") -> FileOperationFailureCategory.FileTooLarge
        code == "timeout" || code == "base_offline" || code == "service_unavailable" ||
            message.contains("offline") || message.contains("timeout") -> FileOperationFailureCategory.Network
        message.contains("hash mismatch") || message.contains("checksum") -> FileOperationFailureCategory.Integrity
        else -> FileOperationFailureCategory.Base
    }
}

private fun categoryForThrowable(root: Throwable, message: String): FileOperationFailureCategory {
    val lower = message.lowercase()
    // Network is tested first, so "connection limit" lands in Network rather than FileTooLarge.
    // The broad keywords "limit", "denied" and "missing" let the later branches catch loosely
    // worded text.
    return when {
        root is SocketTimeoutException ||
            root is UnknownHostException ||
            root is ConnectException ||
            root is SocketException ||
            lower.contains("timeout") ||
            lower.contains("timed out") ||
            lower.contains("network") ||
            lower.contains("connection") ||
            lower.contains("offline") ||
            lower.contains("relay socket") -> FileOperationFailureCategory.Network
        lower.contains("too large") || lower.contains("exceed") || lower.contains("limit") || lower.contains("413") -> FileOperationFailureCategory.FileTooLarge
        lower.contains("permission") || lower.contains("denied") || lower.contains("unauthorized") -> FileOperationFailureCategory.Permission
        lower.contains("not found") || lower.contains("missing") -> FileOperationFailureCategory.NotFound
        lower.contains("hash mismatch") || lower.contains("checksum") || lower.contains("payload is empty") -> FileOperationFailureCategory.Integrity
        lower.contains("downloads") ||
            lower.contains("storage") ||
            lower.contains("cannot create") ||
            lower.contains("cannot write") ||
            lower.contains("cannot open selected file") -> FileOperationFailureCategory.Storage
        // An IOException that matched no keyword falls back to Network, which also makes it
        // retryable. Non-IO errors with no match become Unknown.
        root is IOException -> FileOperationFailureCategory.Network
        else -> FileOperationFailureCategory.Unknown
    }
}

// Walks the cause chain; the seen set stops the walk on cyclic causes.
private fun rootCause(error: Throwable): Throwable {
    // If error has no cause, the loop never runs and error itself is returned.
    val seen = linkedSetOf<Throwable>()
    var current: Throwable = error
    while (current.cause != null && seen.add(current)) {
        current = current.cause!!
    }
    return current
}

private fun sanitizeFailureMessage(message: String): String {
    // A message that is empty or only whitespace becomes the fixed placeholder. A 1500-character
    // message keeps only its first 1200 characters.
    val cleaned = message.trim().ifBlank { "Unknown file operation error" }
    return if (cleaned.length <= MAX_FILE_FAILURE_MESSAGE_LENGTH) {
        cleaned
    } else {
        cleaned.take(MAX_FILE_FAILURE_MESSAGE_LENGTH)
    }
}

/**
 * Blank or whitespace-only names yield an empty string without calling simpleFileName.
 */
private fun String.simpleFileNameOrBlank(): String = trim().takeIf { it.isNotBlank() }?.simpleFileName().orEmpty()
