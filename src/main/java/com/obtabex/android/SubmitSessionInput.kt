/*
 * Sends one piece of user input to a session and then updates the screen state to match the
 * outcome. The send goes through sendSessionInput. Only after it returns normally does the code
 * echo the text into the local transcript cache, clear the input field, report success and
 * schedule follow-up transcript refreshes. A thrown error instead sets a failure message. Both
 * outcomes write a local diagnostic record, and the busy flag brackets the whole sequence.
 */
package com.obtabex.android

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Must be called from a coroutine because it suspends during the send. The id is the target
 * session, and text is sent exactly as given, with no trimming or empty check in this function.
 */
internal suspend fun submitSessionInput(
    busy: MutableState<Boolean>,
    client: OkHttpClient,
    id: String,
    text: String,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    selectedAgentId: MutableState<String?>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    inputText: MutableState<String>,
    statusMessage: MutableState<UiMessage?>,
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    inputFollowUpRefreshJobs: MutableMap<String, MutableList<Job>>,
    transcriptCoordinator: SessionTranscriptCoordinator,
    scope: CoroutineScope,
    selectedSessionId: MutableState<String?>,
    viewGeneration: MutableState<Int>,
    sessionView: MutableState<SessionView?>,
    liveEvents: MutableState<List<UiMessage>>,
) {
    // Raised before the send so the UI can show the input as in flight. It is lowered again after
    // either branch finishes.
    busy.value = true
    runCatching {
        // Reads baseUrl, relayEnabled, activeWebSocket and selectedAgentId once at this point.
        // Later changes to those holders do not affect this send.
        sendSessionInput(
            client,
            baseUrl.value,
            id,
            text,
            relayEnabled.value,
            relayResponses,
            activeWebSocket.value,
            selectedAgentId.value,
        )
    }.onSuccess {
        // Echoes the sent text into the cached entries for this session only after a successful
        // send. This way, a failed input never appears in the transcript.
        applyLocalUserInput(displayEntryCache, id, text)
        // The field is cleared only on success. After a failure the user's text stays in place and
        // can be resubmitted.
        inputText.value = ""
        statusMessage.value = UiMessage.InputSent(id.shortId())
        // The diagnostic stores the session id and the character count, not the text itself. For
        // example, sending "hello" records inputChars 5.
        recordLocalDiagnostic(
            context = context,
            relayDeviceId = relayDeviceId,
            currentBaseName = currentBaseName,
            targetBaseOnline = targetBaseOnline,
            relayDeviceName = relayDeviceName,
            relayEnabled = relayEnabled,
            relayConnectionState = relayConnectionState,
            activeWebSocket = activeWebSocket,
            relayUrl = relayUrl,
            baseUrl = baseUrl,
            relayRoom = relayRoom,
            selectedAgentId = selectedAgentId,
            category = "session",
            operation = "input",
            status = "success",
            details = diagnosticDetails("sessionId" to id, "inputChars" to text.length),
        )
        // Refreshes are tied to this session through expectedSessionId. The coordinator, the view
        // generation and the selected session are passed in so the refreshes can pick up the
        // agent's reply after the input.
        scheduleInputFollowUpRefreshes(
            inputFollowUpRefreshJobs = inputFollowUpRefreshJobs,
            transcriptCoordinator = transcriptCoordinator,
            scope = scope,
            selectedSessionId = selectedSessionId,
            viewGeneration = viewGeneration,
            client = client,
            relayResponses = relayResponses,
            baseUrl = baseUrl,
            relayEnabled = relayEnabled,
            activeWebSocket = activeWebSocket,
            selectedAgentId = selectedAgentId,
            displayEntryCache = displayEntryCache,
            sessionView = sessionView,
            statusMessage = statusMessage,
            liveEvents = liveEvents,
            expectedSessionId = id,
        )
    }.onFailure { error ->
        statusMessage.value = UiMessage.InputFailed(error.shortMessage())
        // Mirrors the success record with status "failure" and adds the shortened error message
        // and the throwable.
        recordLocalDiagnostic(
            context = context,
            relayDeviceId = relayDeviceId,
            currentBaseName = currentBaseName,
            targetBaseOnline = targetBaseOnline,
            relayDeviceName = relayDeviceName,
            relayEnabled = relayEnabled,
            relayConnectionState = relayConnectionState,
            activeWebSocket = activeWebSocket,
            relayUrl = relayUrl,
            baseUrl = baseUrl,
            relayRoom = relayRoom,
            selectedAgentId = selectedAgentId,
            category = "session",
            operation = "input",
            status = "failure",
            error = error.shortMessage(),
            details = diagnosticDetails("sessionId" to id, "inputChars" to text.length),
            throwable = error,
        )
    }
    // Runs after both the success path and the failure path, so a later submit is not left blocked
    // by a stale busy flag.
    busy.value = false
}
