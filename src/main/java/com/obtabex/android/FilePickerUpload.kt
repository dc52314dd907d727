/*
 * Runs one file upload picked from the system file picker and mirrors its progress and outcome
 * into shared Compose state. run raises the busy flags and sends the picked Uri either to the base
 * or to the current session's workspace, depending on fileScope, while progress callbacks update
 * uploadProgressMessage. On success it records a diagnostic and reloads the file list. On failure
 * it classifies the error, records it through recordFileFailure and shows a rendered message.
 * Either way the outcome stays on screen briefly before the flags and the progress message are
 * reset.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Each MutableState is a live handle shared with the caller, so a read such as baseUrl.value gets
 * whatever value it holds when run reaches it. Plain parameters like relayDeviceId,
 * currentBaseName and targetBaseOnline are fixed at construction. Most of the handles are only
 * passed on to recordLocalDiagnostic and loadCurrentFiles.
 */
internal class FilePickerUpload(
    private val busy: MutableState<Boolean>,
    private val uploadBusy: MutableState<Boolean>,
    private val uploadProgressMessage: MutableState<UiMessage?>,
    private val uri: Uri,
    private val sessionId: String?,
    private val context: Context,
    private val client: OkHttpClient,
    private val relayResponses: ConcurrentHashMap<String, String>,
    private val fileScope: MutableState<String>,
    private val relayEnabled: MutableState<Boolean>,
    private val baseUrl: MutableState<String>,
    private val activeWebSocket: MutableState<WebSocket?>,
    private val selectedAgentId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val uploadScope: FileOperationScope,
    private val statusMessage: MutableState<UiMessage?>,
    private val downloadRetryFile: MutableState<WorkspaceFile?>,
    private val relayDeviceId: String,
    private val currentBaseName: String,
    private val targetBaseOnline: Boolean,
    private val relayDeviceName: MutableState<String>,
    private val relayConnectionState: MutableState<RelayConnectionState?>,
    private val relayUrl: MutableState<String>,
    private val relayRoom: MutableState<String>,
    private val relayMembers: MutableState<List<RelayMember>>,
    private val prefs: SharedPreferences,
    private val lang: MutableState<String>,
    private val relayToken: MutableState<String>,
    private val relayPairToken: MutableState<String>,
    private val relayAdmin: MutableState<Boolean>,
    private val pairedBases: MutableState<List<PairedBase>>,
    private val cli: MutableState<String>,
    private val messageFontSizeSp: MutableState<Float>,
    private val userMessageColorArgb: MutableState<Long>,
    private val assistantMessageColorArgb: MutableState<Long>,
    private val hideEndedSessions: MutableState<Boolean>,
    private val sessionCliFilter: MutableState<SessionCliFilter>,
    private val sessionStatusFilter: MutableState<SessionStatusFilter>,
    private val sessionSearchQuery: MutableState<String>,
    private val outputMode: MutableState<String>,
    private val screenAwakeMode: MutableState<ScreenAwakeMode>,
    private val relayPresenceReceived: MutableState<Boolean>,
    private val workspaceFiles: MutableState<List<WorkspaceFile>>,
    private val selectedSessionId: MutableState<String?>,
    private val uploadFileName: String?,
    private val copy: UiCopy,
) {
    // Suspends for the upload and then for the 1200 ms display pause, so the calling coroutine
    // stays occupied until the flags are cleared.
    suspend fun run() {
        busy.value = true
        uploadBusy.value = true
        uploadProgressMessage.value = UiMessage.Uploading
        // A throwable from either upload branch ends up in onFailure, so the reset steps after
        // this chain run after both success and failure.
        runCatching {
            Log.i("GrabAI", "upload picker returned uri=$uri scope=${fileScope.value} sessionId=$sessionId relayEnabled=${relayEnabled.value}")
            // Only the exact value "base" selects the base upload; every other scope value,
            // including an unexpected one, takes the workspace branch.
            if (fileScope.value == "base") {
                uploadBaseFile(
                    context = context,
                    client = client,
                    baseUrl = baseUrl.value,
                    uri = uri,
                    relayEnabled = relayEnabled.value,
                    relayResponses = relayResponses,
                    webSocket = activeWebSocket.value,
                    targetBaseId = selectedAgentId.value,
                    progress = { progress ->
                        scope.launch {
                            // Progress reports are applied through a new coroutine on scope
                            // instead of being assigned inside the callback, so each update runs
                            // in that scope's context rather than wherever the upload calls the
                            // callback.
                            uploadProgressMessage.reportBaseUploadProgress(progress)
                        }
                    },
                )
            } else {
                // A null sessionId is passed on as an empty string here, while the base branch
                // sends no session at all.
                uploadWorkspaceFile(
                    context = context,
                    client = client,
                    baseUrl = baseUrl.value,
                    sessionId = sessionId.orEmpty(),
                    uri = uri,
                    relayEnabled = relayEnabled.value,
                    relayResponses = relayResponses,
                    webSocket = activeWebSocket.value,
                    targetBaseId = selectedAgentId.value,
                    progress = { progress ->
                        scope.launch {
                            uploadProgressMessage.reportWorkspaceUploadProgress(progress)
                        }
                    },
                )
            }
        }.onSuccess { uploadedFile ->
            Log.i(
                "GrabAI",
                "upload success name=${uploadedFile.originalName} path=${uploadedFile.relativePath} size=${uploadedFile.size}",
            )
            // statusMessage keeps the file name after the reset below, whereas
            // uploadProgressMessage goes back to Empty once the pause ends.
            statusMessage.value = UiMessage.Uploaded(uploadedFile.originalName)
            uploadProgressMessage.value = UiMessage.UploadComplete
            // A successful upload clears any download-retry file left over from an earlier
            // failure.
            downloadRetryFile.value = null
            // The operation label joins uploadScope.wireName with ".upload". It comes from
            // uploadScope, not from fileScope, which chose the branch above.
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
                category = "file",
                operation = "${uploadScope.wireName}.upload",
                status = "success",
                details = diagnosticDetails(
                    "fileName" to uploadedFile.originalName,
                    "fileId" to uploadedFile.fileId,
                    "sessionId" to uploadedFile.sessionId,
                    "size" to uploadedFile.size,
                ),
            )
            // Called only on success, so a failed upload does not trigger the file reload.
            loadCurrentFiles(
                fileScope = fileScope,
                scope = scope,
                relayEnabled = relayEnabled,
                relayMembers = relayMembers,
                selectedAgentId = selectedAgentId,
                prefs = prefs,
                baseUrl = baseUrl,
                lang = lang,
                relayUrl = relayUrl,
                relayRoom = relayRoom,
                relayToken = relayToken,
                relayPairToken = relayPairToken,
                relayDeviceName = relayDeviceName,
                relayAdmin = relayAdmin,
                pairedBases = pairedBases,
                cli = cli,
                messageSize = messageFontSizeSp,
                userMessageColor = userMessageColorArgb,
                assistantMessageColor = assistantMessageColorArgb,
                hideEndedSessions = hideEndedSessions,
                sessionCliFilter = sessionCliFilter,
                sessionStatusFilter = sessionStatusFilter,
                sessionSearchQuery = sessionSearchQuery,
                outputMode = outputMode,
                screenAwakeMode = screenAwakeMode,
                relayPresenceReceived = relayPresenceReceived,
                activeWebSocket = activeWebSocket,
                statusMessage = statusMessage,
                client = client,
                relayResponses = relayResponses,
                workspaceFiles = workspaceFiles,
                downloadRetryFile = downloadRetryFile,
                selectedSessionId = selectedSessionId,
            )
        }.onFailure { error ->
            val classified = classifyFileOperationFailure(FileOperationKind.Upload, uploadScope, error, uploadFileName.orEmpty(), sessionId = sessionId.orEmpty())
            // The classified failure is recorded before any message is shown. It is built from the
            // upload kind, uploadScope, the error, the file name (empty when unknown) and the
            // session.
            recordFileFailure(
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
                targetAgentId = selectedAgentId,
                failure = classified,
            )
            // The same rendered text goes to both the status line and the progress message, so
            // both show the failure during the pause.
            val message = fileFailureMessage(copy, classified).render(copy)
            statusMessage.value = UiMessage.UploadFailed(message)
            uploadProgressMessage.value = UiMessage.UploadFailed(message)
        }
        // Holds the final success or failure message on screen for 1200 ms, and the busy flags
        // stay set for this whole pause.
        delay(1200)
        uploadBusy.value = false
        uploadProgressMessage.value = UiMessage.Empty
        // busy is cleared last, after uploadBusy and the progress message, so the general flag
        // drops only once the upload state is fully reset.
        busy.value = false
    }
}
