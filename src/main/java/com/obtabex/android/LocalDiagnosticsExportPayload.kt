/*
 * Carries an export's file name, raw bytes, event count and log-file count.
 */
package com.obtabex.android

data class LocalDiagnosticsExportPayload(val fileName: String, val bytes: ByteArray, val eventCount: Int, val logFileCount: Int)
