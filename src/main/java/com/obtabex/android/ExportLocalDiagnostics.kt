/*
 * Exports local diagnostics by delegating to exportAndroidLocalDiagnostics and returning its
 * result unchanged.
 */
package com.obtabex.android

import android.content.Context

internal suspend fun exportLocalDiagnostics(
    context: Context,
    diagnosticContext: LocalDiagnosticContext
): LocalDiagnosticsExportResult {
    return exportAndroidLocalDiagnostics(context, diagnosticContext)
}
