/*
 * Kills one session by id and then brings the dependent UI state up to date. It sets the shared
 * busy flag and a killing status, then calls killSession with the current base URL, relay flag,
 * socket and agent. On success it swaps the returned record into the full session list, re-applies
 * the list through applySessions, logs a success diagnostic, and reloads the view and workspace
 * files for whichever session is selected. On failure it shows a short error and logs a failure
 * diagnostic. Most parameters are only passed through to those helpers.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.WebSocket

internal suspend fun killSelectedSession(
    id: String,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<UiMessage?>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    selectedAgentId: MutableState<String?>,
    allSessions: MutableState<List<SessionRecord>>,
    sessionListCoordinator: SessionListCoordinator,
    relayRoom: MutableState<String>,
    selectedSessionId: MutableState<String?>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    sessions: MutableState<List<SessionRecord>>,
    sessionView: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    relayUrl: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    viewGeneration: MutableState<Int>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    liveEvents: MutableState<List<UiMessage>>,
    relayMembers: MutableState<List<RelayMember>>,
    prefs: SharedPreferences,
    lang: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    pairedBases: MutableState<List<PairedBase>>,
    cli: MutableState<String>,
    messageFontSizeSp: MutableState<Float>,
    userMessageColorArgb: MutableState<Long>,
    assistantMessageColorArgb: MutableState<Long>,
    outputMode: MutableState<String>,
    screenAwakeMode: MutableState<ScreenAwakeMode>,
    relayPresenceReceived: MutableState<Boolean>,
    workspaceFiles: MutableState<List<WorkspaceFile>>
) {
    // The caller's busy state stays true for the whole kill and refresh sequence and is cleared
    // only at the end.
    busy.value = true
    statusMessage.value = UiMessage.Killing(id.shortId())
    // runCatching catches every Throwable thrown by killSession, including CancellationException,
    // so a cancelled call is reported as a kill failure.
    runCatching {
        killSession(
            client,
            baseUrl.value,
            id,
            relayEnabled.value,
            relayResponses,
            activeWebSocket.value,
            selectedAgentId.value
        )
    }.onSuccess { updated ->
        val nextAllSessions = allSessions.value.map { if (it.id == updated.id) updated else it }
        // The list given here is allSessions with only the entry whose id equals updated.id
        // replaced. For example, [a, b] with a returned b' becomes [a, b']. If no entry matches,
        // the list passes through unchanged.
        applySessions(
            sessionListCoordinator,
            relayRoom,
            selectedAgentId,
            selectedSessionId,
            hideEndedSessions,
            sessionCliFilter,
            sessionStatusFilter,
            sessionSearchQuery,
            allSessions,
            sessions,
            sessionView,
            downloadRetryFile,
            nextAllSessions
        )
        // The confirmation uses the id from the returned record, not the id that was requested.
        statusMessage.value = UiMessage.Killed(updated.id.shortId())
        // The status logged is the one reported in the returned record, so it shows what the
        // server says the session ended up as.
        recordLocalDiagnostic(context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, "session", "kill", "success", details = diagnosticDetails("sessionId" to updated.id, "status" to updated.status))
        // The selection is read at this point, after applySessions has been given the state, so
        // the view reload targets the current selection, which need not be the killed session.
        selectedSessionId.value?.let { sessionId ->
            loadSessionView(
                scope,
                viewGeneration,
                client,
                relayResponses,
                baseUrl,
                relayEnabled,
                activeWebSocket,
                selectedAgentId,
                selectedSessionId,
                displayEntryCache,
                sessionView,
                statusMessage,
                liveEvents,
                sessionId
            )
        }
        // The selection is checked again instead of reusing the earlier value, so the workspace
        // reload is skipped independently whenever it is null.
        selectedSessionId.value?.let { sessionId ->
            loadWorkspaceFiles(
                scope,
                relayEnabled,
                relayMembers,
                selectedAgentId,
                prefs,
                baseUrl,
                lang,
                relayUrl,
                relayRoom,
                relayToken,
                relayPairToken,
                relayDeviceName,
                relayAdmin,
                pairedBases,
                cli,
                messageFontSizeSp,
                userMessageColorArgb,
                assistantMessageColorArgb,
                hideEndedSessions,
                sessionCliFilter,
                sessionStatusFilter,
                sessionSearchQuery,
                outputMode,
                screenAwakeMode,
                relayPresenceReceived,
                activeWebSocket,
                statusMessage,
                client,
                relayResponses,
                selectedSessionId,
                workspaceFiles,
                downloadRetryFile,
                sessionId
            )
        }
    }.onFailure {
        // Only a shortened error message is shown to the user.
        statusMessage.value = UiMessage.KillFailed(it.shortMessage())
        // No record came back, so the failure is logged under the requested id, and the throwable
        // is attached.
        recordLocalDiagnostic(context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId, "session", "kill", "failure", error = it.shortMessage(), details = diagnosticDetails("sessionId" to id), throwable = it)
    }
    // This line is reached after either branch, because runCatching itself does not rethrow the
    // caught error.
    busy.value = false
}
