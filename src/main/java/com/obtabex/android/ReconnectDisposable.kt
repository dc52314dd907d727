/*
 * On Compose effect disposal, hands the reconnect job and countdown to cancelReconnect, closes any
 * open WebSocket, then shuts down the OkHttp dispatcher's executor.
 */
package com.obtabex.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.WebSocket

class ReconnectDisposable(
    private val client: OkHttpClient,
    private val reconnectJob: MutableState<Job?>,
    private val reconnectCountdownSeconds: MutableState<Int?>,
    private val activeWebSocket: MutableState<WebSocket?>
) : DisposableEffectResult {
    override fun dispose() {
        cancelReconnect(reconnectJob, reconnectCountdownSeconds)
        // 1000 is the WebSocket normal-closure code; a null socket is skipped.
        activeWebSocket.value?.close(1000, "activity disposed")
        client.dispatcher.executorService.shutdown()
    }
}
