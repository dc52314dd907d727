package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.WebSocket

import org.json.JSONObject

/**
 * Loads the view of sessionId (directly or over the relay, for the Base in agentId) and merges its
 * transcript into displayEntryCache, so local entries not yet in the transcript stay. The view is
 * shown only while sessionId is still selected and no newer load has started (viewGeneration).
 * A failure shows in statusMessage and in liveEvents under the same two conditions.
 */
internal fun loadSessionView(
    scope: CoroutineScope,
    viewGeneration: MutableState<Int>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    agentId: MutableState<String?>,
    selectedSessionId: MutableState<String?>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    sessionView: MutableState<SessionView?>,
    statusMessage: MutableState<UiMessage?>,
    liveEvents: MutableState<List<UiMessage>>,
    sessionId: String,
) {
    val generation = viewGeneration.value + 1
    viewGeneration.value = generation
    scope.launch {
        runCatching {
            fetchSessionView(client, baseUrl.value, sessionId, relayEnabled.value, relayResponses, activeWebSocket.value, agentId.value)
        }.onSuccess { view ->
            val merged = mergeTranscriptDisplayEntries(displayEntryCache.value[sessionId].orEmpty(), view.displayEntries())
            displayEntryCache.value = displayEntryCache.value + (sessionId to merged)
            if (viewGeneration.value == generation && selectedSessionId.value == sessionId) {
                sessionView.value = view
            }
        }.onFailure { error ->
            if (viewGeneration.value != generation || selectedSessionId.value != sessionId) return@onFailure
            val message = UiMessage.TranscriptFailed(error.shortMessage())
            statusMessage.value = message
            liveEvents.value = (liveEvents.value + message).takeLast(120)
        }
    }
}

/**
 * Starts a session on the Base addressed now: a new one (sessionId null) with name, cli and the
 * output mode, or the existing sessionId again (wake). The returned record goes into the session
 * lists and is selected and opened, if the filters show it; the outcome shows as Started or
 * StartFailed.
 */
internal suspend fun startSessionAndUpdateState(
    sessionId: String?,
    name: String,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<UiMessage?>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    selectedAgentId: MutableState<String?>,
    cli: MutableState<String>,
    outputMode: MutableState<String>,
    sessionListCoordinator: SessionListCoordinator,
    relayRoom: MutableState<String>,
    selectedSessionId: MutableState<String?>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    allSessions: MutableState<List<SessionRecord>>,
    sessions: MutableState<List<SessionRecord>>,
    sessionView: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    scope: CoroutineScope,
    viewGeneration: MutableState<Int>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    liveEvents: MutableState<List<UiMessage>>,
) {
    busy.value = true
    statusMessage.value = UiMessage.Starting
    runCatching {
        if (sessionId == null) {
            startSession(client, baseUrl.value, cli.value, outputMode.value, relayEnabled.value, relayResponses, activeWebSocket.value, selectedAgentId.value, name)
        } else {
            startExistingSession(client, baseUrl.value, sessionId, relayEnabled.value, relayResponses, activeWebSocket.value, selectedAgentId.value)
        }
    }.onSuccess { started ->
        selectedSessionId.value = started.id
        applySessions(
            sessionListCoordinator, relayRoom, selectedAgentId, selectedSessionId, hideEndedSessions, sessionCliFilter,
            sessionStatusFilter, sessionSearchQuery, allSessions, sessions, sessionView, downloadRetryFile,
            allSessions.value.filterNot { it.id == started.id } + started,
        )
        selectedSessionId.value?.let { id ->
            loadSessionView(
                scope, viewGeneration, client, relayResponses, baseUrl, relayEnabled, activeWebSocket, selectedAgentId,
                selectedSessionId, displayEntryCache, sessionView, statusMessage, liveEvents, id,
            )
        }
        statusMessage.value = UiMessage.Started(started.id.shortId())
    }.onFailure { error ->
        statusMessage.value = UiMessage.StartFailed(error.shortMessage())
    }
    busy.value = false
}

/**
 * Applies a loaded session list (rawSessions) to the room/base scope in targetRoom and
 * targetSelectedAgent: the coordinator filters it, keeps the selection while it stays visible (else
 * the first visible session, or none) and remembers both for the scope. The open view is kept only
 * for the session selected afterwards; a retry file is dropped when the selection changes.
 */
internal fun applySessions(
    coordinator: SessionListCoordinator,
    targetRoom: MutableState<String>,
    targetSelectedAgent: MutableState<String?>,
    selectedSessionId: MutableState<String?>,
    hideEndedSessions: MutableState<Boolean>,
    cliFilter: MutableState<SessionCliFilter>,
    statusFilter: MutableState<SessionStatusFilter>,
    searchQuery: MutableState<String>,
    allSessions: MutableState<List<SessionRecord>>,
    sessions: MutableState<List<SessionRecord>>,
    openSession: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    rawSessions: List<SessionRecord>,
) {
    val snapshot = coordinator.applyLoaded(
        roomId = targetRoom.value,
        agentId = targetSelectedAgent.value,
        loaded = rawSessions,
        selectedSessionId = selectedSessionId.value,
        query = SessionListQuery(
            hideEndedSessions = hideEndedSessions.value,
            cliFilter = cliFilter.value,
            statusFilter = statusFilter.value,
            searchQuery = searchQuery.value,
        ),
    )
    allSessions.value = snapshot.allSessions
    sessions.value = snapshot.sessions
    if (snapshot.selectedSessionId != selectedSessionId.value) {
        downloadRetryFile.value = null
    }
    if (openSession.value?.sessionId != snapshot.selectedSessionId) {
        openSession.value = null
    }
    selectedSessionId.value = snapshot.selectedSessionId
}

/**
 * Loads the workspace files of sessionId (directly or over the relay) into workspaceFiles, if that
 * session is still selected when they arrive. A retry file no longer in the list is dropped.
 */
internal fun loadWorkspaceFiles(
    scope: CoroutineScope,
    relayEnabled: MutableState<Boolean>,
    relayMembers: MutableState<List<RelayMember>>,
    selectedAgentId: MutableState<String?>,
    prefs: SharedPreferences,
    baseUrl: MutableState<String>,
    lang: MutableState<String>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayDeviceName: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    pairedBases: MutableState<List<PairedBase>>,
    cli: MutableState<String>,
    messageFontSizeSp: MutableState<Float>,
    userMessageColorArgb: MutableState<Long>,
    assistantMessageColorArgb: MutableState<Long>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    outputMode: MutableState<String>,
    screenAwakeMode: MutableState<ScreenAwakeMode>,
    relayPresenceReceived: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    statusMessage: MutableState<UiMessage?>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    selectedSessionId: MutableState<String?>,
    workspaceFiles: MutableState<List<WorkspaceFile>>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    sessionId: String,
) {
    val targetBaseId = requestTargetBaseId(
        relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
        relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp, userMessageColorArgb,
        assistantMessageColorArgb, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
        outputMode, screenAwakeMode, relayPresenceReceived, statusMessage,
    )
    if (relayEnabled.value && targetBaseId == null) return
    scope.launch {
        runCatching {
            fetchWorkspaceFiles(client, baseUrl.value, sessionId, relayEnabled.value, relayResponses, activeWebSocket.value, targetBaseId)
        }.onSuccess { files ->
            if (selectedSessionId.value != sessionId) return@onSuccess
            workspaceFiles.value = files
            downloadRetryFile.value = downloadRetryFile.value?.takeIf { retry -> files.any { it.fileId == retry.fileId } }
        }.onFailure { error ->
            statusMessage.value = UiMessage.FilesUnavailable(error.shortMessage())
        }
    }
}

/**
 * Loads the file list of the current fileScope: "base" lists the Base's files, any other scope the
 * workspace of the selected session (none selected: an empty list).
 */
internal fun loadCurrentFiles(
    fileScope: MutableState<String>,
    scope: CoroutineScope,
    relayEnabled: MutableState<Boolean>,
    relayMembers: MutableState<List<RelayMember>>,
    selectedAgentId: MutableState<String?>,
    prefs: SharedPreferences,
    baseUrl: MutableState<String>,
    lang: MutableState<String>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayDeviceName: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    pairedBases: MutableState<List<PairedBase>>,
    cli: MutableState<String>,
    messageSize: MutableState<Float>,
    userMessageColor: MutableState<Long>,
    assistantMessageColor: MutableState<Long>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    outputMode: MutableState<String>,
    screenAwakeMode: MutableState<ScreenAwakeMode>,
    relayPresenceReceived: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    statusMessage: MutableState<UiMessage?>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    workspaceFiles: MutableState<List<WorkspaceFile>>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    selectedSessionId: MutableState<String?>,
) {
    if (fileScope.value != "base") {
        val sessionId = selectedSessionId.value
        if (sessionId == null) {
            workspaceFiles.value = emptyList()
            return
        }
        loadWorkspaceFiles(
            scope, relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
            relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageSize, userMessageColor,
            assistantMessageColor, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
            outputMode, screenAwakeMode, relayPresenceReceived, activeWebSocket, statusMessage, client, relayResponses,
            selectedSessionId, workspaceFiles, downloadRetryFile, sessionId,
        )
        return
    }
    val targetBaseId = requestTargetBaseId(
        relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
        relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageSize, userMessageColor,
        assistantMessageColor, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
        outputMode, screenAwakeMode, relayPresenceReceived, statusMessage,
    )
    if (relayEnabled.value && targetBaseId == null) return
    scope.launch {
        runCatching {
            fetchBaseFiles(client, baseUrl.value, relayEnabled.value, relayResponses, activeWebSocket.value, targetBaseId)
        }.onSuccess { files ->
            // The scope may have been switched back to the session while the list loaded.
            if (fileScope.value != "base") return@onSuccess
            workspaceFiles.value = files
            downloadRetryFile.value = downloadRetryFile.value?.takeIf { retry -> files.any { it.fileId == retry.fileId } }
        }.onFailure { error ->
            statusMessage.value = UiMessage.FilesUnavailable(error.shortMessage())
        }
    }
}

/**
 * After input to expectedSessionId, reloads that session's view at each of the coordinator's
 * follow-up delays, so the reply shows even without live transcript frames. New input to the same
 * session replaces its pending refreshes.
 */
internal fun scheduleInputFollowUpRefreshes(
    inputFollowUpRefreshJobs: MutableMap<String, MutableList<Job>>,
    transcriptCoordinator: SessionTranscriptCoordinator,
    scope: CoroutineScope,
    selectedSessionId: MutableState<String?>,
    viewGeneration: MutableState<Int>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    selectedAgentId: MutableState<String?>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    sessionView: MutableState<SessionView?>,
    statusMessage: MutableState<UiMessage?>,
    liveEvents: MutableState<List<UiMessage>>,
    expectedSessionId: String,
) {
    inputFollowUpRefreshJobs.remove(expectedSessionId)?.forEach { it.cancel() }
    inputFollowUpRefreshJobs[expectedSessionId] = transcriptCoordinator.onLocalInput(expectedSessionId).mapTo(mutableListOf()) { refresh ->
        scope.launch {
            delay(refresh.delayMs)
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
                refresh.sessionId
            )
        }
    }
}

/**
 * Shows text as the user's entry at the end of sessionId's cached conversation, before the
 * transcript has it.
 */
internal fun applyLocalUserInput(
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    sessionId: String,
    text: String,
) {
    val entries = appendDisplayEntry(displayEntryCache.value[sessionId].orEmpty(), SessionConversationEntryData(SessionSpeaker.User, text))
    displayEntryCache.value = displayEntryCache.value + (sessionId to entries)
}

/**
 * Asks the Base (directly or over the relay) for its health and shows the summary as
 * ConnectionHealthOk, or ConnectionHealthFailed when it is not healthy or the request fails, in
 * healthStatusMessage and the status line. The outcome is recorded as a local diagnostic.
 */
internal fun checkConnectionHealth(
    scope: CoroutineScope,
    healthCheckBusy: MutableState<Boolean>,
    relayEnabled: MutableState<Boolean>,
    relayMembers: MutableState<List<RelayMember>>,
    selectedAgentId: MutableState<String?>,
    prefs: SharedPreferences,
    baseUrl: MutableState<String>,
    lang: MutableState<String>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayDeviceName: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    pairedBases: MutableState<List<PairedBase>>,
    cli: MutableState<String>,
    messageFontSizeSp: MutableState<Float>,
    userMessageColorArgb: MutableState<Long>,
    assistantMessageColorArgb: MutableState<Long>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    outputMode: MutableState<String>,
    screenAwakeMode: MutableState<ScreenAwakeMode>,
    relayPresenceReceived: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    statusMessage: MutableState<UiMessage?>,
    healthStatusMessage: MutableState<UiMessage?>,
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayConnectionState: MutableState<RelayConnectionState?>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    panelUiContext: JSONObject,
) {
    val targetBaseId = requestTargetBaseId(
        relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
        relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp, userMessageColorArgb,
        assistantMessageColorArgb, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
        outputMode, screenAwakeMode, relayPresenceReceived, statusMessage,
    )
    if (relayEnabled.value && targetBaseId == null) return
    scope.launch {
        healthCheckBusy.value = true
        healthStatusMessage.value = UiMessage.CheckingConnection
        runCatching {
            fetchConnectionHealth(client, baseUrl.value, relayEnabled.value, relayResponses, activeWebSocket.value, targetBaseId, panelUiContext)
        }.onSuccess { snapshot ->
            val message = if (snapshot.healthy) {
                UiMessage.ConnectionHealthOk(snapshot.summaryText())
            } else {
                UiMessage.ConnectionHealthFailed(snapshot.summaryText())
            }
            healthStatusMessage.value = message
            statusMessage.value = message
            recordLocalDiagnostic(
                context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
                relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId,
                category = "connection",
                operation = "health",
                status = if (snapshot.healthy) "success" else "failure",
                details = snapshot.toDiagnosticDetails(),
            )
        }.onFailure { error ->
            val message = UiMessage.ConnectionHealthFailed(error.shortMessage())
            healthStatusMessage.value = message
            statusMessage.value = message
            recordLocalDiagnostic(
                context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
                relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId,
                category = "connection",
                operation = "health",
                status = "failure",
                error = error.shortMessage(),
                throwable = error,
            )
        }
        healthCheckBusy.value = false
    }
}

/**
 * Exports the local diagnostics, with the current device and connection context, to Downloads and
 * shows LogsExported (or LogsExportFailed) in diagnosticsStatusMessage and the status line.
 */
internal fun CoroutineScope.exportDiagnostics(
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
) {
    launch {
        diagnosticsExportBusy.value = true
        diagnosticsStatusMessage.value = UiMessage.ExportingLogs
        val diagnosticContext = localDiagnosticContext(
            context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
            relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId,
        )
        runCatching {
            withContext(Dispatchers.IO) { exportLocalDiagnostics(context, diagnosticContext) }
        }.onSuccess { result ->
            val message = UiMessage.LogsExported(result.fileName, result.eventCount)
            diagnosticsStatusMessage.value = message
            statusMessage.value = message
            recordLocalDiagnostic(
                context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
                relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId,
                category = "diagnostics",
                operation = "export",
                status = "success",
                details = diagnosticDetails(
                    "fileName" to result.fileName,
                    "eventCount" to result.eventCount,
                    "logFileCount" to result.logFileCount,
                ),
            )
        }.onFailure { error ->
            val message = UiMessage.LogsExportFailed(error.shortMessage())
            diagnosticsStatusMessage.value = message
            statusMessage.value = message
            recordLocalDiagnostic(
                context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
                relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, selectedAgentId,
                category = "diagnostics",
                operation = "export",
                status = "failure",
                error = error.shortMessage(),
                throwable = error,
            )
        }
        diagnosticsExportBusy.value = false
    }
}

/**
 * The message for a classified file failure: its category, in the words of copy, and its message.
 */
internal fun fileFailureMessage(copy: UiCopy, failure: FileOperationFailure): UiMessage {
    val category = when (failure.category) {
        FileOperationFailureCategory.Permission -> copy.fileFailurePermission
        FileOperationFailureCategory.Network -> copy.fileFailureNetwork
        FileOperationFailureCategory.FileTooLarge -> copy.fileFailureTooLarge
        FileOperationFailureCategory.NotFound -> copy.fileFailureNotFound
        FileOperationFailureCategory.Integrity -> copy.fileFailureIntegrity
        FileOperationFailureCategory.Storage -> copy.fileFailureStorage
        FileOperationFailureCategory.Base -> copy.fileFailureBase
        FileOperationFailureCategory.Unknown -> copy.fileFailureUnknown
    }
    return UiMessage.FileFailure(category, failure.message)
}

/**
 * Writes a classified file failure to the file-operation log (recordFileOperationFailure) and
 * records it as a local diagnostic "<scope>.<operation>" with status "failure".
 */
internal fun recordFileFailure(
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
    targetAgentId: MutableState<String?>,
    failure: FileOperationFailure,
) {
    recordFileOperationFailure(context, failure)
    recordLocalDiagnostic(
        context, relayDeviceId, currentBaseName, targetBaseOnline, relayDeviceName, relayEnabled,
        relayConnectionState, activeWebSocket, relayUrl, baseUrl, relayRoom, targetAgentId,
        category = "file",
        operation = "${failure.scope.wireName}.${failure.operation.wireName}",
        status = "failure",
        error = failure.message,
        details = failure.toJson(),
    )
}

/**
 * Shows one upload progress report in state: "preparing" while the file is read, the bytes sent so
 * far while it uploads ("uploading"), then "complete".
 */
internal fun updateUploadProgress(state: MutableState<UiMessage?>, progress: UploadProgress) {
    state.value = when (progress.stage) {
        "preparing" -> UiMessage.UploadSending
        "complete" -> UiMessage.UploadComplete
        else -> UiMessage.UploadingFile(progress.fileName, uploadSizeText(progress.sentBytes), uploadSizeText(progress.totalBytes))
    }
}

internal fun uploadSizeText(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
