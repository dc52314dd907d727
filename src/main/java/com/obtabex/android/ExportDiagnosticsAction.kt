/*
 * Builds a no-argument callback that, when invoked, calls exportDiagnostics on the given scope
 * with everything captured here. The String and Boolean arguments are fixed when the lambda is
 * built. The MutableState holders are captured as the same objects, so value changes made before
 * invocation are visible to the export. exportDiagnostics also receives diagnosticsExportBusy and
 * diagnosticsStatusMessage to work with.
 */
package com.obtabex.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import okhttp3.WebSocket

internal fun exportDiagnosticsAction(
    scope: CoroutineScope,
    diagnosticsExportBusy: MutableState<Boolean>,
    diagnosticsStatusMessage: MutableState<UiMessage?>,
    statusMessage: MutableState<UiMessage?>,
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
): () -> Unit = {
    scope.exportDiagnostics(diagnosticsExportBusy, diagnosticsStatusMessage, statusMessage, context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId)
}
