/*
 * Forwards the relay WebSocket's OkHttp callbacks to separate handlers, which hold the actual
 * logic: ConnectWsOnOpen, handleWebSocketMessage, handleWebSocketFailure and
 * handleWebSocketClosed. The listener has no logic of its own. It captures one connection's
 * generation number and manual flag, along with shared MutableState holders, maps, coordinators
 * and the HTTP client, and passes each handler only the subset that handler takes. Each of the
 * four callbacks launches a coroutine in the supplied scope, so the handlers run under that
 * scope's dispatcher instead of the socket thread. Binary frames and onClosing fall through to
 * WebSocketListener's empty defaults.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

// Relay socket listener: each callback is handed to the given scope before any state is touched.
class ConnectWsListener internal constructor(
    private val scope: CoroutineScope,
    private val generation: Int,
    private val manual: Boolean,
    private val wsGeneration: MutableState<Int>,
    private val reconnectJob: MutableState<Job?>,
    private val reconnectCountdownSeconds: MutableState<Int?>,
    private val reconnectAttempt: MutableState<Int>,
    private val relayEnabled: MutableState<Boolean>,
    private val relayConnectionState: MutableState<RelayConnectionState?>,
    private val statusMessage: MutableState<UiMessage?>,
    private val context: Context,
    private val relayDeviceId: String,
    private val currentBaseName: String,
    private val targetBaseOnline: Boolean,
    private val relayDeviceName: MutableState<String>,
    private val activeWebSocket: MutableState<WebSocket?>,
    private val relayUrl: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val relayRoom: MutableState<String>,
    private val selectedAgentId: MutableState<String?>,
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
    private val sessionListAvailable: MutableState<Boolean>,
    private val client: OkHttpClient,
    private val relayResponses: ConcurrentHashMap<String, String>,
    private val sessionListCoordinator: SessionListCoordinator,
    private val selectedSessionId: MutableState<String?>,
    private val allSessions: MutableState<List<SessionRecord>>,
    private val sessions: MutableState<List<SessionRecord>>,
    private val sessionView: MutableState<SessionView?>,
    private val downloadRetryFile: MutableState<WorkspaceFile?>,
    private val viewGeneration: MutableState<Int>,
    private val displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    private val liveEvents: MutableState<List<UiMessage>>,
    private val relayRoomSummaries: MutableState<List<RelayRoomSummary>>,
    private val components: MutableState<List<ComponentRecord>>,
    private val remoteComponents: MutableState<List<RemoteComponentRecord>>,
    private val componentDetail: MutableState<ComponentRecord?>,
    private val remoteComponentDetail: MutableState<RemoteComponentRecord?>,
    private val remoteComponentVersions: MutableState<List<String>>,
    private val componentManifest: MutableState<JSONObject?>,
    private val componentManifestCache: MutableState<Map<String, JSONObject?>>,
    private val componentAudit: MutableState<ComponentAuditQuery?>,
    private val componentAuditError: MutableState<String?>,
    private val selectedComponentId: MutableState<String?>,
    private val selectedRemoteComponentId: MutableState<String?>,
    private val componentBusy: MutableState<Boolean>,
    private val panelUiContext: JSONObject,
    private val componentScope: MutableState<String>,
    private val remoteSearchQuery: MutableState<String>,
    private val componentStatusMessage: MutableState<UiMessage?>,
    private val componentPermissions: MutableState<ComponentPermissionsView?>,
    private val componentCredentials: MutableState<ComponentCredentialsView?>,
    private val transcriptCoordinator: SessionTranscriptCoordinator,
    private val viewRefreshJobs: MutableMap<String, Job>,
    private val sessionListRefreshJob: MutableState<Job?>,
    private val connectWsAction: Ref.ObjectRef<(Boolean) -> Unit>
) : WebSocketListener() {
    // Called by OkHttp once the server accepts the upgrade; the socket argument is not passed on,
    // only the handshake response, the generation and the manual flag.
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // launch returns at once, so the OkHttp callback thread is not held while state is
        // updated; if the scope is already cancelled, the block never runs and the open event is
        // dropped.
        scope.launch {
            // Builds a ConnectWsOnOpen from the current state holders and invokes it immediately
            // with (); it receives both the captured generation and the shared wsGeneration, plus
            // this scope and the SharedPreferences.
            ConnectWsOnOpen(
                generation,
                response,
                manual,
                wsGeneration,
                reconnectJob,
                reconnectCountdownSeconds,
                reconnectAttempt,
                relayEnabled,
                relayConnectionState,
                statusMessage,
                context,
                relayDeviceId,
                currentBaseName,
                targetBaseOnline,
                relayDeviceName,
                activeWebSocket,
                relayUrl,
                baseUrl,
                relayRoom,
                selectedAgentId,
                relayMembers,
                scope,
                prefs,
                lang,
                relayToken,
                relayPairToken,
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
                sessionListAvailable,
                client,
                relayResponses,
                sessionListCoordinator,
                selectedSessionId,
                allSessions,
                sessions,
                sessionView,
                downloadRetryFile,
                viewGeneration,
                displayEntryCache,
                liveEvents
            )()
        }
    }

    // Only text frames reach the app; binary frames go to WebSocketListener's default
    // onMessage(ByteString), which does nothing, and every text frame gets its own launched
    // coroutine.
    override fun onMessage(webSocket: WebSocket, text: String) {
        // Unlike the open, failure and close paths, this path passes no generation value and no
        // socket reference, only the raw text and state holders.
        scope.launch {
            // handleWebSocketMessage gets the widest set of arguments, including relayResponses,
            // the component and transcript state, viewRefreshJobs and sessionListRefreshJob, but
            // none of the reconnect counters and not connectWsAction.
            handleWebSocketMessage(
                text,
                relayResponses,
                relayEnabled,
                selectedAgentId,
                relayDeviceId,
                relayMembers,
                relayPresenceReceived,
                relayAdmin,
                pairedBases,
                relayRoom,
                relayRoomSummaries,
                sessionListCoordinator,
                allSessions,
                selectedSessionId,
                hideEndedSessions,
                sessionCliFilter,
                sessionStatusFilter,
                sessionSearchQuery,
                sessions,
                sessionView,
                downloadRetryFile,
                liveEvents,
                components,
                remoteComponents,
                componentDetail,
                remoteComponentDetail,
                remoteComponentVersions,
                componentManifest,
                componentManifestCache,
                componentAudit,
                componentAuditError,
                selectedComponentId,
                selectedRemoteComponentId,
                prefs,
                baseUrl,
                lang,
                relayUrl,
                relayToken,
                relayPairToken,
                relayDeviceName,
                cli,
                messageFontSizeSp,
                userMessageColorArgb,
                assistantMessageColorArgb,
                outputMode,
                screenAwakeMode,
                scope,
                activeWebSocket,
                statusMessage,
                sessionListAvailable,
                client,
                viewGeneration,
                displayEntryCache,
                componentBusy,
                panelUiContext,
                componentScope,
                remoteSearchQuery,
                componentStatusMessage,
                componentPermissions,
                componentCredentials,
                transcriptCoordinator,
                viewRefreshJobs,
                sessionListRefreshJob
            )
        }
    }

    // Reached on transport or protocol errors; response is nullable, for example when no HTTP
    // response was received, and is forwarded unchanged along with the throwable.
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Handed to the scope like the other callbacks, so the failure handler sees state only
        // after any earlier-launched work the dispatcher has already run.
        scope.launch {
            // The failure handler receives the failing socket next to activeWebSocket and
            // wsGeneration, the reconnect holders (reconnectJob, reconnectAttempt,
            // reconnectCountdownSeconds) and connectWsAction; because that is a Ref.ObjectRef, the
            // function stored in its element is read from the shared holder, so an assignment made
            // after this listener was built is still seen.
            handleWebSocketFailure(
                generation,
                webSocket,
                t,
                response,
                wsGeneration,
                relayEnabled,
                activeWebSocket,
                context,
                relayDeviceId,
                currentBaseName,
                targetBaseOnline,
                relayDeviceName,
                relayConnectionState,
                relayUrl,
                baseUrl,
                relayRoom,
                selectedAgentId,
                scope,
                statusMessage,
                reconnectJob,
                reconnectAttempt,
                reconnectCountdownSeconds,
                connectWsAction
            )
        }
    }

    // OkHttp calls this after the close handshake finishes; onClosing is not overridden, so the
    // peer's first close frame triggers nothing here.
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Launched like the others; the close code and reason are captured values, so they stay
        // fixed even though the handler runs later.
        scope.launch {
            // handleWebSocketClosed takes the same state set as the failure handler, but its
            // argument order differs: generation, reason, socket and code come first.
            handleWebSocketClosed(
                generation,
                reason,
                webSocket,
                code,
                wsGeneration,
                activeWebSocket,
                relayEnabled,
                context,
                relayDeviceId,
                currentBaseName,
                targetBaseOnline,
                relayDeviceName,
                relayConnectionState,
                relayUrl,
                baseUrl,
                relayRoom,
                selectedAgentId,
                scope,
                statusMessage,
                reconnectJob,
                reconnectAttempt,
                reconnectCountdownSeconds,
                connectWsAction
            )
        }
    }
}
