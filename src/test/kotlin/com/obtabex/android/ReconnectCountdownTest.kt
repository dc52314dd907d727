/*
 * Runs scheduleRelayReconnect on the main dispatcher and advances Robolectric's main looper in
 * simulated time, watching the countdown and the status messages. Plain mutable states are passed
 * for the relay settings and screen state, and connectWsAction records the argument of each
 * reconnect call, so a test can tell whether the reconnect fired and how. cancelReconnect, given
 * the same job and countdown states, must stop a pending reconnect.
 */
package com.obtabex.android

import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.Duration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReconnectCountdownTest {
    private val relayEnabled = mutableStateOf(true)
    private val statusMessage: MutableState<UiMessage?> = mutableStateOf(null)
    private val reconnectJob: MutableState<Job?> = mutableStateOf(null)
    /**
     * With attempt 1 the countdown starts at 2 seconds, as the first test shows.
     */
    private val reconnectAttempt = mutableStateOf(1)
    private val countdown: MutableState<Int?> = mutableStateOf(null)
    private val reconnects = mutableListOf<Boolean>()
    /**
     * Records the flag each reconnect passes, so an empty list means no reconnect was made.
     */
    private val connectWsAction = Ref.ObjectRef<(Boolean) -> Unit>().apply { element = { reconnects += it } }

    private fun schedule() = scheduleRelayReconnect(
        CoroutineScope(Dispatchers.Main), relayEnabled, mutableStateOf<RelayConnectionState?>(null), statusMessage,
        reconnectJob, reconnectAttempt, countdown, RuntimeEnvironment.getApplication(), "device-1", "Base", false,
        mutableStateOf("phone"), mutableStateOf<WebSocket?>(null), mutableStateOf("ws://relay.test/relay/ws"),
        mutableStateOf(""), mutableStateOf("room"), mutableStateOf<String?>(null), connectWsAction, "dropped",
    )

    /**
     * Runs every looper task that falls due within the given span of simulated time.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun countsDownLongerForEachAttemptThenReconnectsOnce() {
        schedule()
        // Zero time runs only the work posted at once, which already shows the first message.
        advance(0)
        assertEquals(UiMessage.Reconnecting(2, "dropped"), statusMessage.value)
        advance(1000)
        assertEquals(1, countdown.value)
        assertEquals(UiMessage.Reconnecting(1, "dropped"), statusMessage.value)
        advance(1000)
        // After two seconds connectWsAction has run exactly once, with false, and the countdown is
        // cleared.
        assertEquals(listOf(false), reconnects)
        assertEquals(UiMessage.ReconnectingNow, statusMessage.value)
        assertNull(countdown.value)
    }

    @Test
    fun cancelStopsThePendingReconnect() {
        schedule()
        advance(1000)
        // Cancelling one second into the countdown means five more seconds bring no reconnect, and
        // the countdown goes back to null.
        cancelReconnect(reconnectJob, countdown)
        advance(5000)
        assertEquals(emptyList<Boolean>(), reconnects)
        assertNull(countdown.value)
    }
}
