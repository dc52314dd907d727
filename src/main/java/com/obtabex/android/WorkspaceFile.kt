/*
 * Describes one stored file or directory in a session by ID, name, path, size and SHA-256 hash,
 * with scope defaulting to "session".
 */
package com.obtabex.android

data class WorkspaceFile(
    val fileId: String,
    val sessionId: String,
    val scope: String = "session",
    val originalName: String,
    val relativePath: String,
    val directory: Boolean,
    val size: Long,
    val sha256: String
)
