/*
 * Builds the app's main screen. Persisted settings are read from the "cli_on_hand" preferences
 * into remembered Compose states, next to transient connection, session, component, file and panel
 * state, and these same state objects are passed to the panes and loader helpers. connectWsAction
 * raises wsGeneration, closes any current socket and opens a relay or direct WebSocket whose
 * ConnectWsListener carries the new generation, so older sockets' callbacks are ignored. A
 * background loop reloads the session list and open session on a timer once a connection has been
 * requested. Edits stay in memory until save runs, from the Save button or switchScope.
 */
package com.obtabex.android

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * The main screen. It holds the app's state, read from the "cli_on_hand" preferences at start and
 * written back by saveConfig, and hands it to the connection and session handlers.
 */
@Composable
fun GrabAisApp(
    themeMode: GrabAiThemeMode,
    onThemeModeChange: (GrabAiThemeMode) -> Unit,
) {
    val context = LocalContext.current
    // Wrapped in remember, so the preferences are fetched once and the same object is shared by
    // every read below and by saveConfig.
    val prefs = remember { context.getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE) }
    // A plain alias for mutableStateOf. Each use below sits inside remember; without it every
    // recomposition would rebuild the state from preferences and lose unsaved edits.
    fun <T> state(value: T) = mutableStateOf(value)
    // A missing key yields default, but a stored value is returned as is, even when blank.
    fun string(key: String, default: String = "") = prefs.getString(key, null) ?: default

    val baseUrl = remember { state(string("baseUrl")) }
    // With nothing stored, the language is "zh" when the device locale's language is "zh" and "en"
    // otherwise; a French locale gives "en".
    val lang = remember { state(string("lang", if (Locale.getDefault().language == "zh") "zh" else "en")) }
    val relayEnabled = remember { state(prefs.getBoolean("relayEnabled", false)) }
    val relayUrl = remember { state(string("relayUrl")) }
    val relayRoom = remember { state(string("relayRoom")) }
    val relayToken = remember { state(string("relayToken")) }
    val relayPairToken = remember { state(string("relayPairToken")) }
    // androidDeviceName() is only used when no name has been stored.
    val relayDeviceName = remember { state(string("relayDeviceName", androidDeviceName())) }
    val relayAdmin = remember { state(prefs.getBoolean("relayAdmin", false)) }
    // Missing and blank values both become null, since string() returns "" for a missing key and
    // ifBlank maps that to null.
    val selectedAgentId: MutableState<String?> = remember { state(string("selectedAgentId").ifBlank { null }) }
    val pairedBases = remember { state(loadPairedBases(prefs)) }
    val cli = remember { state(string("cli", "codex")) }
    val messageFontSizeSp = remember { state(prefs.getFloat("messageFontSizeSp", 15f)) }
    val userMessageColorArgb = remember { state(prefs.getLong("userMessageColorArgb", 0L)) }
    val assistantMessageColorArgb = remember { state(prefs.getLong("assistantMessageColorArgb", 0L)) }
    val hideEndedSessions = remember { state(prefs.getBoolean("hideEndedSessions", false)) }
    // fromStorageKey receives null when nothing is stored, so it picks the filter in that case;
    // the same holds for sessionStatusFilter and screenAwakeMode.
    val sessionCliFilter = remember { state(SessionCliFilter.fromStorageKey(prefs.getString("sessionCliFilter", null))) }
    val sessionStatusFilter = remember { state(SessionStatusFilter.fromStorageKey(prefs.getString("sessionStatusFilter", null))) }
    val sessionSearchQuery = remember { state(string("sessionSearchQuery")) }
    // The stored output mode goes through normalizeOutputMode before use, including the "" that a
    // missing key produces.
    val outputMode = remember { state(normalizeOutputMode(string("outputMode"))) }
    val screenAwakeMode = remember { state(ScreenAwakeMode.fromStorageKey(prefs.getString("screenAwakeMode", null))) }
    // Not a state: the id is read or created once and passed on as a plain String.
    val relayDeviceId = remember { getOrCreateAndroidDeviceId(prefs) }

    val statusMessage: MutableState<UiMessage?> = remember { state(UiMessage.NotConnected) }
    val relayConnectionState: MutableState<RelayConnectionState?> = remember { state(null) }
    val activeWebSocket: MutableState<WebSocket?> = remember { state(null) }
    // Starts at 0 and is raised by each connect attempt, so 0 means no connection has been asked
    // for yet; the fallback poll loop relies on this.
    val wsGeneration = remember { state(0) }
    val reconnectJob: MutableState<Job?> = remember { state(null) }
    val reconnectCountdownSeconds: MutableState<Int?> = remember { state(null) }
    val reconnectAttempt = remember { state(0) }
    val relayMembers = remember { state(emptyList<RelayMember>()) }
    val relayPresenceReceived = remember { state(false) }
    val relayRoomSummaries = remember { state(emptyList<RelayRoomSummary>()) }
    val sessionListAvailable = remember { state(false) }
    val allSessions = remember { state(emptyList<SessionRecord>()) }
    val sessions = remember { state(emptyList<SessionRecord>()) }
    val selectedSessionId: MutableState<String?> = remember { state(null) }
    val sessionView: MutableState<SessionView?> = remember { state(null) }
    val downloadRetryFile: MutableState<WorkspaceFile?> = remember { state(null) }
    val workspaceFiles = remember { state(emptyList<WorkspaceFile>()) }
    val inputText = remember { state("") }
    // A plain mutable map rather than a state, so changing it does not trigger recomposition.
    val inputFollowUpRefreshJobs = remember { mutableMapOf<String, MutableList<Job>>() }
    // FilePickerUpload treats only the exact value "base" as the base scope, so this starting
    // value uploads into a session workspace.
    val fileScope = remember { state("session") }
    val uploadBusy = remember { state(false) }
    val uploadProgressMessage: MutableState<UiMessage?> = remember { state(null) }
    val fileActionMessage: MutableState<UiMessage?> = remember { state(null) }
    val viewGeneration = remember { state(0) }
    val displayEntryCache = remember { state(emptyMap<String, List<SessionConversationEntryData>>()) }
    val liveEvents = remember { state(emptyList<UiMessage>()) }
    val components = remember { state(emptyList<ComponentRecord>()) }
    val remoteComponents = remember { state(emptyList<RemoteComponentRecord>()) }
    val componentDetail: MutableState<ComponentRecord?> = remember { state(null) }
    val remoteComponentDetail: MutableState<RemoteComponentRecord?> = remember { state(null) }
    val remoteComponentVersions = remember { state(emptyList<String>()) }
    val componentManifest: MutableState<JSONObject?> = remember { state(null) }
    val componentManifestCache = remember { state(emptyMap<String, JSONObject?>()) }
    val componentAudit: MutableState<ComponentAuditQuery?> = remember { state(null) }
    val componentAuditError: MutableState<String?> = remember { state(null) }
    val selectedComponentId: MutableState<String?> = remember { state(null) }
    val selectedRemoteComponentId: MutableState<String?> = remember { state(null) }
    val componentBusy = remember { state(false) }
    val componentScope = remember { state("catalog") }
    val remoteSearchQuery = remember { state("") }
    val componentStatusMessage: MutableState<UiMessage?> = remember { state(null) }
    val componentPermissions: MutableState<ComponentPermissionsView?> = remember { state(null) }
    val componentCredentials: MutableState<ComponentCredentialsView?> = remember { state(null) }
    val sessionListRefreshJob: MutableState<Job?> = remember { state(null) }
    val healthCheckBusy = remember { state(false) }
    val healthStatusMessage: MutableState<UiMessage?> = remember { state(null) }
    val diagnosticsExportBusy = remember { state(false) }
    val diagnosticsStatusMessage: MutableState<UiMessage?> = remember { state(null) }
    // The controller is built once from the same preferences, and panelLayouts is seeded from its
    // layouts() at start.
    val panelLayoutController = remember { ExtensionPanelLayoutStore(prefs).controller() }
    val panelLayouts = remember { state(panelLayoutController.layouts()) }
    val selectedPanelId: MutableState<String?> = remember { state(null) }

    // One client, one coordinator of each kind and one relay response map for the app's lifetime.
    val client = remember { OkHttpClient() }
    val relayResponses = remember { ConcurrentHashMap<String, String>() }
    val sessionListCoordinator = remember { SessionListCoordinator() }
    val transcriptCoordinator = remember { SessionTranscriptCoordinator() }
    val viewRefreshJobs = remember { mutableMapOf<String, Job>() }
    // The holder is remembered, so the listener and the buttons share one object; its element is
    // reassigned on each recomposition, so a call through it uses the latest lambda with current
    // values such as currentBaseName and targetBaseOnline.
    val connectWsAction = remember { Ref.ObjectRef<(Boolean) -> Unit>() }
    val scope = rememberCoroutineScope()
    // Rebuilt on each recomposition from lang.value, so rendered text follows a language change
    // without restarting.
    val copy = UiCopy(lang.value)
    val panelUiContext = androidUiContext(themeMode.toPanelUiTheme(isSystemInDarkTheme()), lang.value)
    // One panel action runtime; the host bridge follows the connection and the ui context.
    val panelRuntime = remember { ExtensionPanelActionRuntime() }
    // The bridge is rebuilt whenever the base URL, relay flag, socket, selected agent or the panel
    // context's string form changes, so panel calls go over the current connection.
    val panelHostBridge = remember(baseUrl.value, relayEnabled.value, activeWebSocket.value, selectedAgentId.value, panelUiContext.toString()) {
        AndroidClientHostBridge(
            client, baseUrl.value, relayEnabled.value, relayResponses, activeWebSocket.value, selectedAgentId.value,
            panelUiContext, panelLayoutController,
        )
    }
    // The name comes from the paired base whose roomId equals the current room, otherwise from the
    // relay member whose deviceId matches the selected agent, otherwise "". With no paired base
    // for the room and member "pc-1" selected, it is that member's deviceName.
    val currentBaseName = pairedBases.value.firstOrNull { it.roomId == relayRoom.value }?.baseName
        ?: relayMembers.value.firstOrNull { it.deviceId == selectedAgentId.value }?.deviceName.orEmpty()
    // True only when some member is an agent, online, and has the selected agent's deviceId; an
    // empty member list gives false.
    val targetBaseOnline = relayMembers.value.any { it.isAgent && it.online && it.deviceId == selectedAgentId.value }

    // manual is forwarded to the listener and recorded in the connect diagnostic. The listener is
    // built after the increment, so it captures the new generation. If newWebSocket throws,
    // activeWebSocket becomes null and the status shows WsFailed.
    connectWsAction.element = { manual ->
        // A new generation makes every callback of the replaced socket a no-op.
        wsGeneration.value += 1
        activeWebSocket.value?.close(1000, "reconnect")
        val url = if (relayEnabled.value) {
            // Only relay mode moves the relay state to CONNECTING; a direct connect leaves it
            // unchanged.
            relayConnectionState.value = RelayConnectionState.CONNECTING
            // The relay URL carries the room, both tokens, the "client" role, this device's id,
            // name and fingerprint.
            relayUrl.value.toRelayWebSocketUrl(
                relayRoom.value, relayToken.value, relayPairToken.value, "client", ANDROID_CLIENT_KIND,
                relayDeviceId, relayDeviceName.value, androidFingerprint(context, relayDeviceId),
            )
        } else {
            // Direct mode derives the socket URL from baseUrl alone, ignoring every relay field.
            baseUrl.value.toWebSocketUrl()
        }
        statusMessage.value = UiMessage.Connecting(url)
        val listener = ConnectWsListener(
            scope, wsGeneration.value, manual, wsGeneration, reconnectJob, reconnectCountdownSeconds,
            reconnectAttempt, relayEnabled, relayConnectionState, statusMessage, context, relayDeviceId,
            currentBaseName, targetBaseOnline, relayDeviceName, activeWebSocket, relayUrl, baseUrl, relayRoom,
            selectedAgentId, relayMembers, prefs, lang, relayToken, relayPairToken, relayAdmin, pairedBases, cli,
            messageFontSizeSp, userMessageColorArgb, assistantMessageColorArgb, hideEndedSessions,
            sessionCliFilter, sessionStatusFilter, sessionSearchQuery, outputMode, screenAwakeMode,
            relayPresenceReceived, sessionListAvailable, client, relayResponses, sessionListCoordinator,
            selectedSessionId, allSessions, sessions, sessionView, downloadRetryFile, viewGeneration,
            displayEntryCache, liveEvents, relayRoomSummaries, components, remoteComponents, componentDetail,
            remoteComponentDetail, remoteComponentVersions, componentManifest, componentManifestCache,
            componentAudit, componentAuditError, selectedComponentId, selectedRemoteComponentId, componentBusy,
            panelUiContext, componentScope, remoteSearchQuery, componentStatusMessage, componentPermissions,
            componentCredentials, transcriptCoordinator, viewRefreshJobs, sessionListRefreshJob, connectWsAction,
        )
        activeWebSocket.value = runCatching { client.newWebSocket(Request.Builder().url(url).build(), listener) }
            .onFailure { statusMessage.value = UiMessage.WsFailed(it.shortMessage()) }
            .getOrNull()
    }

    // Writes all persisted settings at once; text fields and switches below only change memory
    // until this runs.
    val save = {
        saveConfig(
            prefs, baseUrl, lang, relayEnabled, relayUrl, relayRoom, relayToken, relayPairToken,
            relayDeviceName, relayAdmin, selectedAgentId, pairedBases, cli, messageFontSizeSp,
            userMessageColorArgb, assistantMessageColorArgb, hideEndedSessions, sessionCliFilter,
            sessionStatusFilter, sessionSearchQuery, outputMode, screenAwakeMode,
        )
    }
    // The same loader ConnectWsOnOpen calls after a socket opens, given the app's shared states.
    val reloadSessions = {
        loadSessions(
            scope, relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom,
            relayToken, relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp,
            userMessageColorArgb, assistantMessageColorArgb, hideEndedSessions, sessionCliFilter,
            sessionStatusFilter, sessionSearchQuery, outputMode, screenAwakeMode, relayPresenceReceived,
            activeWebSocket, statusMessage, sessionListAvailable, client, relayResponses, sessionListCoordinator,
            selectedSessionId, allSessions, sessions, sessionView, downloadRetryFile, viewGeneration,
            displayEntryCache, liveEvents,
        )
    }
    // Handed to ComponentsPane so it can refresh the catalog and remote lists with the current
    // connection states.
    val reloadComponents = {
        loadComponents(
            scope, relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
            relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp, userMessageColorArgb,
            assistantMessageColorArgb, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
            outputMode, screenAwakeMode, relayPresenceReceived, activeWebSocket, statusMessage, componentBusy, client,
            relayResponses, panelUiContext, componentScope, remoteSearchQuery, remoteComponents, componentStatusMessage,
            selectedRemoteComponentId, remoteComponentDetail, remoteComponentVersions, componentAudit,
            componentAuditError, components, componentManifestCache, selectedComponentId, componentDetail,
            componentManifest, componentPermissions, componentCredentials,
        )
    }
    // Moves to another room and Base: the scopes' lists are swapped, then the choice is stored.
    val switchScope: (String, String?) -> Unit = { roomId, agentId ->
        switchSessionScope(
            sessionListCoordinator, relayRoom, selectedAgentId, allSessions, selectedSessionId, hideEndedSessions,
            sessionCliFilter, sessionStatusFilter, sessionSearchQuery, sessions, sessionView, downloadRetryFile,
            liveEvents, components, remoteComponents, componentDetail, remoteComponentDetail,
            remoteComponentVersions, componentManifest, componentManifestCache, componentAudit,
            componentAuditError, selectedComponentId, selectedRemoteComponentId, roomId, agentId,
        )
        relayRoom.value = roomId
        selectedAgentId.value = agentId
        save()
    }
    // Picking the agent already selected does nothing. Otherwise the scope switch, which also
    // saves, runs before the reload, so loadSessions reads the new selectedAgentId.
    val selectAgent: (String?) -> Unit = { agentId ->
        if (agentId != selectedAgentId.value) {
            switchScope(relayRoom.value, agentId)
            reloadSessions()
        }
    }
    // Rebuilt on each recomposition, so the check uses the current currentBaseName and
    // targetBaseOnline; the same holds for exportLogs.
    val checkConnection = connectionHealthCheckAction(
        scope, healthCheckBusy, relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom,
        relayToken, relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp,
        userMessageColorArgb, assistantMessageColorArgb, hideEndedSessions, sessionCliFilter, sessionStatusFilter,
        sessionSearchQuery, outputMode, screenAwakeMode, relayPresenceReceived, activeWebSocket, statusMessage,
        healthStatusMessage, context, relayDeviceId, currentBaseName, targetBaseOnline, relayConnectionState, client,
        relayResponses, panelUiContext,
    )
    // Export progress and result go to diagnosticsStatusMessage, which SettingsPane shows.
    val exportLogs = exportDiagnosticsAction(
        scope, diagnosticsExportBusy, diagnosticsStatusMessage, statusMessage, context, relayDeviceId, currentBaseName,
        targetBaseOnline, relayDeviceName, relayEnabled, relayConnectionState, activeWebSocket, relayUrl, baseUrl,
        relayRoom, selectedAgentId,
    )
    // One busy flag shared by panes: DevicesPane receives its current value, while SessionsPane
    // and FilesPane receive the state; FilePickerUpload sets it during an upload.
    val busy = remember { state(false) }
    // Only a direct connection or an admin device may delete sessions.
    val canManageSessions = !relayEnabled.value || relayAdmin.value

    // Live frames can be missed, and a direct socket may not open at all: once a connection has been
    // asked for, the list and the open session are also reloaded on a timer.
    LaunchedEffect(Unit) {
        // Runs until GrabAisApp leaves the composition, when LaunchedEffect cancels the coroutine
        // inside delay.
        while (true) {
            // The wait comes first, so the first poll happens one interval after the screen
            // appears.
            delay(SESSION_TRANSCRIPT_FALLBACK_REFRESH_MS)
            // Polling is skipped before any connect request (generation 0) and in relay mode while
            // no socket exists. In direct mode it continues even when the socket is null, for
            // example after a failed open.
            if (wsGeneration.value == 0 || (relayEnabled.value && activeWebSocket.value == null)) continue
            // The coordinator turns the selected session id, possibly null, into a plan saying
            // what to refresh.
            val plan = transcriptCoordinator.onFallbackPoll(selectedSessionId.value)
            // Reloads the session named by the plan, which is passed explicitly instead of reading
            // selectedSessionId again.
            plan.viewRefresh?.let { refresh ->
                loadSessionView(
                    scope, viewGeneration, client, relayResponses, baseUrl, relayEnabled, activeWebSocket,
                    selectedAgentId, selectedSessionId, displayEntryCache, sessionView, statusMessage, liveEvents,
                    refresh.sessionId,
                )
            }
            // Only the presence of a delay is checked; the list is reloaded at once and the delay
            // value is not used here.
            if (plan.listRefreshDelayMs != null) reloadSessions()
        }
    }

    // The ReconnectDisposable is returned as the effect result, so its dispose runs once when this
    // screen leaves the composition; it receives the client, the reconnect job and countdown, and
    // the socket.
    DisposableEffect(Unit) {
        ReconnectDisposable(client, reconnectJob, reconnectCountdownSeconds, activeWebSocket)
    }

    // The whole screen scrolls as one column, so each pane lays out at full height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null status is shown as NotConnected.
        Text(text = (statusMessage.value ?: UiMessage.NotConnected).render(copy))
        // Editing the URL does not reconnect or save; Connect and Save use whatever value is here
        // when pressed.
        OutlinedTextField(
            value = baseUrl.value,
            onValueChange = { baseUrl.value = it },
            label = { Text(copy.agentUrl) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The whole row is toggleable and the Switch has no handler of its own, so a tap anywhere
        // on the row flips relayEnabled once; flipping does not reconnect.
        Row(
            modifier = Modifier.toggleable(value = relayEnabled.value, onValueChange = { relayEnabled.value = it }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Switch(checked = relayEnabled.value, onCheckedChange = null)
            Text(copy.relayMode)
        }
        // Hidden relay fields keep their values, so switching relay mode off and on again loses
        // nothing.
        if (relayEnabled.value) {
            // Each label is paired with the state it edits, so the four fields share one
            // text-field setup.
            listOf(
                copy.relayUrl to relayUrl,
                copy.relayRoom to relayRoom,
                copy.relayToken to relayToken,
                copy.relayPairToken to relayPairToken,
            ).forEach { (label, field) ->
                OutlinedTextField(
                    value = field.value,
                    onValueChange = { field.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving only persists and reports ConfigSaved; a new connection needs the Connect
            // button.
            Button(
                onClick = {
                    save()
                    statusMessage.value = UiMessage.ConfigSaved
                },
            ) { Text(copy.save) }
            // Button connects pass manual = true, as does the connect callback given to
            // DevicesPane.
            Button(onClick = { connectWsAction.element(true) }) { Text(copy.connectWs) }
        }
        // DevicesPane gets save, switchScope and selectAgent, so room and agent changes made there
        // are persisted.
        DevicesPane(
            copy, client, relayResponses, relayDeviceId, baseUrl, relayEnabled, relayUrl, relayRoom, relayToken,
            relayPairToken, relayAdmin, selectedAgentId, pairedBases, relayMembers, relayPresenceReceived,
            relayRoomSummaries, activeWebSocket, statusMessage, busy.value, save, { connectWsAction.element(true) },
            switchScope, selectAgent,
        )
        // SessionsPane gets canManageSessions, which is false only for a non-admin relay device.
        SessionsPane(
            copy, scope, context, prefs, client, relayResponses, relayDeviceId, currentBaseName, targetBaseOnline,
            canManageSessions, save, busy, baseUrl, lang, relayEnabled, relayUrl, relayRoom, relayToken, relayPairToken,
            relayDeviceName, relayAdmin, relayMembers, relayConnectionState, relayPresenceReceived, selectedAgentId,
            pairedBases, cli, messageFontSizeSp, userMessageColorArgb, assistantMessageColorArgb, hideEndedSessions,
            sessionCliFilter, sessionStatusFilter, sessionSearchQuery, outputMode, screenAwakeMode, activeWebSocket,
            statusMessage, sessionListCoordinator, transcriptCoordinator, allSessions, sessions, selectedSessionId,
            sessionView, downloadRetryFile, viewGeneration, displayEntryCache, liveEvents, workspaceFiles, inputText,
            inputFollowUpRefreshJobs,
        )
        // ComponentsPane writes to the same component states that switchScope clears when the room
        // or agent changes.
        ComponentsPane(
            copy, scope, client, relayResponses, baseUrl, relayEnabled, activeWebSocket, selectedAgentId, panelUiContext,
            components, remoteComponents, componentDetail, remoteComponentDetail, remoteComponentVersions,
            componentManifest, componentPermissions, componentCredentials, componentAudit, componentAuditError,
            selectedComponentId, selectedRemoteComponentId, componentBusy, componentScope, remoteSearchQuery,
            componentStatusMessage, reloadComponents,
        )
        // FilesPane gets the upload flags and fileScope that FilePickerUpload reads and resets.
        FilesPane(
            copy, context, scope, prefs, client, relayResponses, relayDeviceId, currentBaseName, targetBaseOnline, busy,
            uploadBusy, uploadProgressMessage, fileActionMessage, fileScope, workspaceFiles, downloadRetryFile,
            selectedSessionId, statusMessage, baseUrl, relayEnabled, activeWebSocket, selectedAgentId, relayDeviceName,
            relayConnectionState, relayUrl, relayRoom, relayMembers, lang, relayToken, relayPairToken, relayAdmin,
            pairedBases, cli, messageFontSizeSp, userMessageColorArgb, assistantMessageColorArgb, hideEndedSessions,
            sessionCliFilter, sessionStatusFilter, sessionSearchQuery, outputMode, screenAwakeMode, relayPresenceReceived,
        )
        // In relay mode panels count as connected only with a socket and the CONNECTED state; in
        // direct mode a socket is enough, and the target is always treated as online.
        PanelsPane(
            copy, components, componentManifestCache, panelLayoutController, panelLayouts, panelHostBridge, panelRuntime,
            selectedPanelId,
            connected = activeWebSocket.value != null &&
                (!relayEnabled.value || relayConnectionState.value == RelayConnectionState.CONNECTED),
            targetBaseOnline = !relayEnabled.value || targetBaseOnline,
        )
        // SettingsPane edits the font, color and device-name states in memory; they are persisted
        // only when save runs.
        SettingsPane(
            copy, themeMode, onThemeModeChange, messageFontSizeSp, userMessageColorArgb, assistantMessageColorArgb,
            relayDeviceName, screenAwakeMode, outputMode, hideEndedSessions, healthCheckBusy, healthStatusMessage,
            diagnosticsExportBusy, diagnosticsStatusMessage, checkConnection, exportLogs,
        )
    }
}
