/*
 * Handles a WebSocket close callback for either the relay or the direct connection. Callbacks from
 * a stale generation are dropped. Otherwise the socket is cleared from activeWebSocket if it is
 * still the current one, and the close is recorded as a local diagnostic. On the relay, an
 * abnormal code is handed to scheduleRelayReconnect, which also receives connectWsAction. Every
 * other close ends with a WsClosed status message and no reconnect.
 */
package com.obtabex.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

import okhttp3.WebSocket

internal fun handleWebSocketClosed(
    generation: Int,
    reason: String,
    webSocket: WebSocket?,
    code: Int,
    wsGeneration: MutableState<Int>,
    activeWebSocket: MutableState<WebSocket?>,
    relayEnabled: MutableState<Boolean>,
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
    // A blank reason becomes a generated one; for example, code 1006 with an empty reason yields
    // "WebSocket closed (1006)", used in both the diagnostic and the reconnect reason.
    val closeReason = reason.ifBlank { "WebSocket closed ($code)" }
    // Only clear the holder when it still points at this socket, so a different socket stored
    // there is not dropped.
    if (activeWebSocket.value == webSocket) {
        activeWebSocket.value = null
    }
    // 1000 is a normal closure; anything else on the relay triggers a reconnect.
    if (relayEnabled.value && code != 1000) {
        recordLocalDiagnostic(context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, "connection", "relay.websocket.close", "unexpected", closeReason, diagnosticDetails("code" to code))
        scheduleRelayReconnect(scope, relayEnabled, relayConnectionState, statusMessage, reconnectJob, reconnectAttempt, reconnectCountdownSeconds, context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, connectWsAction, closeReason)
    } else {
        // Reached on a 1000 close with relay on, or on any close in direct mode; the relay state
        // is only reset when relay mode is on.
        if (relayEnabled.value) {
            relayConnectionState.value = RelayConnectionState.DISCONNECTED
        }
        recordLocalDiagnostic(context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, "connection", if (relayEnabled.value) "relay.websocket.close" else "direct.websocket.close", "closed", closeReason, diagnosticDetails("code" to code))
        // For example, a normal close reports WsClosed(1000) to the user.
        statusMessage.value = UiMessage.WsClosed(code)
    }
}
