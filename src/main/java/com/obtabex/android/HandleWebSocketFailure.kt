/*
 * Handles a WebSocket failure callback, ignoring ones from a replaced generation. In relay mode it
 * clears the socket if it is still current, records a relay.connect failure with the HTTP status,
 * and passes the short error message to scheduleRelayReconnect. In direct mode it records a direct
 * failure and shows a WsFallback message instead, with no reconnect.
 */
package com.obtabex.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

import okhttp3.Response
import okhttp3.WebSocket

internal fun handleWebSocketFailure(
    generation: Int,
    webSocket: WebSocket?,
    t: Throwable,
    response: Response?,
    wsGeneration: MutableState<Int>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    relayUrl: MutableState<String>,
    baseUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    selectedAgentId: MutableState<String?>,
    scope: CoroutineScope,
    statusMessage: MutableState<UiMessage?>,
    reconnectJob: MutableState<Job?>,
    reconnectAttempt: MutableState<Int>,
    reconnectCountdownSeconds: MutableState<Int?>,
    connectWsAction: Ref.ObjectRef<(Boolean) -> Unit>,
) {
    // Ignore callbacks from sockets replaced by a newer connection.
    if (generation != wsGeneration.value) return
    // Unlike the close handler, the active socket is cleared only in relay mode; in direct mode
    // activeWebSocket is left as it is.
    if (relayEnabled.value) {
        if (activeWebSocket.value == webSocket) {
            activeWebSocket.value = null
        }
        // A null response is recorded as httpStatus 0; a 404 on upgrade would record 404.
        recordLocalDiagnostic(context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, "connection", "relay.connect", "failure", t.shortMessage(), diagnosticDetails("httpStatus" to (response?.code ?: 0)), throwable = t)
        scheduleRelayReconnect(scope, relayEnabled, relayConnectionState, statusMessage, reconnectJob, reconnectAttempt, reconnectCountdownSeconds, context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, connectWsAction, t.shortMessage())
        // Returning here keeps the direct-mode diagnostic and fallback message from also running
        // once a reconnect is scheduled.
        return
    }
    recordLocalDiagnostic(context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, "connection", "direct.websocket.connect", "failure", t.shortMessage(), diagnosticDetails("httpStatus" to (response?.code ?: 0)), throwable = t)
    statusMessage.value = UiMessage.WsFallback(t.shortMessage())
}
