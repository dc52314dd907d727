/*
 * Reports an export's file name and counts, without carrying its bytes.
 */
package com.obtabex.android

data class LocalDiagnosticsExportResult(val fileName: String, val eventCount: Int, val logFileCount: Int)
