/*
 * Deletes one session and then brings the Compose-held session state in line with the result. On
 * success, the deleted id is removed from the raw list, which is passed back through applySessions
 * so the filters and selection are recomputed. Its cached entries and open view are also cleared,
 * and a replacement selection is loaded if one exists. Each outcome sets a status message and
 * writes a session/delete diagnostic, while busy brackets the whole sequence.
 */
package com.obtabex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Plain values such as relayDeviceId are only forwarded to the diagnostic, while the MutableState
 * holders are both read and written.
 */
internal suspend fun deleteSessionAndUpdateState(
    sessionId: String,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<UiMessage?>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    selectedAgentId: MutableState<String?>,
    allSessions: MutableState<List<SessionRecord>>,
    selectedSessionId: MutableState<String?>,
    sessionListCoordinator: SessionListCoordinator,
    relayRoom: MutableState<String>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    sessions: MutableState<List<SessionRecord>>,
    sessionView: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    scope: CoroutineScope,
    viewGeneration: MutableState<Int>,
    liveEvents: MutableState<List<UiMessage>>,
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    relayUrl: MutableState<String>,
) {
    // Raised before the request and lowered only after either branch has finished updating state.
    busy.value = true
    statusMessage.value = UiMessage.Removing(sessionId.shortId())
    // An exception from deleteSession becomes a failure result, so onFailure reports it instead of
    // it escaping.
    runCatching {
        // Relay mode and the active socket decide how the request travels, and the selected agent
        // is sent as the target base.
        deleteSession(
            client = client,
            baseUrl = baseUrl.value,
            sessionId = sessionId,
            relayEnabled = relayEnabled.value,
            relayResponses = relayResponses,
            webSocket = activeWebSocket.value,
            targetBaseId = selectedAgentId.value,
        )
    }.onSuccess { deleted ->
        val nextAllSessions = allSessions.value.filterNot { session -> session.id == deleted.id }
        // Captured before applySessions, which receives selectedSessionId and may replace it, so a
        // later comparison could not tell whether the deleted session was the selected one.
        // Example: with ids [a, b, c] and b selected, deleting b gives nextAllSessions [a, c] and
        // deletingSelected true.
        val deletingSelected = selectedSessionId.value == deleted.id
        // The list is filtered by the id returned from the delete, not by the sessionId argument,
        // and is handed in as rawSessions.
        applySessions(
            coordinator = sessionListCoordinator,
            targetRoom = relayRoom,
            targetSelectedAgent = selectedAgentId,
            selectedSessionId = selectedSessionId,
            hideEndedSessions = hideEndedSessions,
            cliFilter = sessionCliFilter,
            statusFilter = sessionStatusFilter,
            searchQuery = sessionSearchQuery,
            allSessions = allSessions,
            sessions = sessions,
            openSession = sessionView,
            downloadRetryFile = downloadRetryFile,
            rawSessions = nextAllSessions,
        )
        // Map minus key yields a new map without that session's cached entries, and an absent key
        // changes nothing.
        displayEntryCache.value = displayEntryCache.value - deleted.id
        // This check closes only a view of the deleted session.
        if (sessionView.value?.sessionId == deleted.id) {
            sessionView.value = null
        }
        // The selection may have moved to another session; open it.
        if (deletingSelected) {
            // If applySessions left nothing selected, nothing is loaded.
            selectedSessionId.value?.let { nextSelectedId ->
                loadSessionView(
                    scope = scope,
                    viewGeneration = viewGeneration,
                    client = client,
                    relayResponses = relayResponses,
                    baseUrl = baseUrl,
                    relayEnabled = relayEnabled,
                    activeWebSocket = activeWebSocket,
                    agentId = selectedAgentId,
                    selectedSessionId = selectedSessionId,
                    displayEntryCache = displayEntryCache,
                    sessionView = sessionView,
                    statusMessage = statusMessage,
                    liveEvents = liveEvents,
                    sessionId = nextSelectedId,
                )
            }
        }
        statusMessage.value = UiMessage.Removed(deleted.id.shortId())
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
            operation = "delete",
            status = "success",
            details = diagnosticDetails("sessionId" to deleted.id, "status" to deleted.status),
        )
    }.onFailure { error ->
        statusMessage.value = UiMessage.RemoveFailed(error.shortMessage())
        // Because no deleted record exists on failure, the diagnostic uses the requested sessionId
        // and keeps the throwable alongside its short message.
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
            operation = "delete",
            status = "failure",
            error = error.shortMessage(),
            details = diagnosticDetails("sessionId" to sessionId),
            throwable = error,
        )
    }
    // Both branches end here, so busy is cleared after success or failure.
    busy.value = false
}
