/*
 * Handles the moment a WebSocket connection opens. It first checks that the socket still belongs
 * to the current connection generation, then clears reconnect state and marks the connection as
 * up. It then records a success diagnostic and, when possible, starts loading sessions. All of the
 * connection, relay, settings and session state it touches lives in shared MutableState holders
 * that it reads and writes directly.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket

/**
 * Holds the generation number of one socket, its handshake response and whether the connection was
 * manual, along with the shared state holders that invoke writes when that socket opens.
 */
internal class ConnectWsOnOpen(
  private val generation: Int,
  private val response: Response,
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
  private val scope: CoroutineScope,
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
) {
  // Steps run in a fixed order: stale check, reconnect reset, status update, diagnostic, then the
  // optional session load, so the diagnostic already sees the CONNECTED relay state.
  operator fun invoke() {
        // If a newer connection has since bumped wsGeneration, this open belongs to an outdated
        // socket and is dropped. For example, generation 3 opening while wsGeneration is 4 changes
        // nothing.
        if (generation != wsGeneration.value) return
        // The socket is open, so the pending reconnect job and its countdown are handed to
        // cancelReconnect before the attempt counter is cleared.
        cancelReconnect(reconnectJob, reconnectCountdownSeconds)
        // This lets a later drop count its reconnect attempts from zero again rather than
        // continuing the old count.
        reconnectAttempt.value = 0
        // In direct mode relayConnectionState is left untouched, so it keeps whatever value it
        // had, possibly null.
        if (relayEnabled.value) {
          relayConnectionState.value = RelayConnectionState.CONNECTED
        }
        // This is set in both relay and direct mode, after the generation check has passed.
        statusMessage.value = UiMessage.WsConnected
        // The operation name follows the mode, and the details carry the handshake HTTP code (101
        // for a normal WebSocket upgrade) and the manual flag.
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
          category = "connection",
          operation = if (relayEnabled.value) "relay.connect" else "direct.websocket.connect",
          status = "success",
          details = diagnosticDetails("httpStatus" to response.code, "manual" to manual),
        )
        // Over the relay, sessions are only loaded once an agent is selected or present.
        if (relayEnabled.value && selectedAgentId.value.isNullOrBlank() && relayMembers.value.none { it.isAgent }) {
          // Leaving here skips only the session load. The status message, relay state and
          // diagnostic have already been written.
          return
        }
        // This is reached always in direct mode, and in relay mode once an agent id is selected or
        // an agent member is present. The whole shared state is passed through so the load can
        // read settings and fill the session lists and view.
        loadSessions(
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
          messageFontSizeSp = messageFontSizeSp,
          userMessageColorArgb = userMessageColorArgb,
          assistantMessageColorArgb = assistantMessageColorArgb,
          hideEndedSessions = hideEndedSessions,
          sessionCliFilter = sessionCliFilter,
          sessionStatusFilter = sessionStatusFilter,
          sessionSearchQuery = sessionSearchQuery,
          outputMode = outputMode,
          screenAwakeMode = screenAwakeMode,
          relayPresenceReceived = relayPresenceReceived,
          activeWebSocket = activeWebSocket,
          statusMessage = statusMessage,
          sessionListAvailable = sessionListAvailable,
          client = client,
          relayResponses = relayResponses,
          sessionListCoordinator = sessionListCoordinator,
          selectedSessionId = selectedSessionId,
          allSessions = allSessions,
          sessions = sessions,
          sessionView = sessionView,
          downloadRetryFile = downloadRetryFile,
          viewGeneration = viewGeneration,
          displayEntryCache = displayEntryCache,
          liveEvents = liveEvents,
        )
  }
}
