/*
 * Handles each text frame from the WebSocket and writes the results into Compose state holders
 * owned by the caller. When relay mode is on, the frame goes to handleRelayMessage, whose
 * callbacks react to member presence (de-duplicating members, updating the admin flag and
 * paired-base state, and possibly switching to another base and reloading sessions and
 * components), to live events, to transcripts and to component permission events. When relay mode
 * is off, a "session.transcript" frame is applied as a live transcript, and any other frame
 * carrying the selected session's id reloads that session's view. The function keeps no state of
 * its own between calls; everything it changes lives in the holders passed in.
 */
package com.obtabex.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Takes the raw frame text plus every state holder that the downstream calls read or write; they
 * are passed as MutableState so that changes made here or in those calls reach the caller's UI.
 * relayDeviceId is this device's own id and is only used to find its entry in a presence list.
 */
internal fun handleWebSocketMessage(
    text: String,
    relayResponses: ConcurrentHashMap<String, String>,
    relayEnabled: MutableState<Boolean>,
    selectedAgentId: MutableState<String?>,
    relayDeviceId: String,
    relayMembers: MutableState<List<RelayMember>>,
    relayPresenceReceived: MutableState<Boolean>,
    relayAdmin: MutableState<Boolean>,
    pairedBases: MutableState<List<PairedBase>>,
    relayRoom: MutableState<String>,
    relayRoomSummaries: MutableState<List<RelayRoomSummary>>,
    sessionListCoordinator: SessionListCoordinator,
    allSessions: MutableState<List<SessionRecord>>,
    selectedSessionId: MutableState<String?>,
    hideEndedSessions: MutableState<Boolean>,
    sessionCliFilter: MutableState<SessionCliFilter>,
    sessionStatusFilter: MutableState<SessionStatusFilter>,
    sessionSearchQuery: MutableState<String>,
    sessions: MutableState<List<SessionRecord>>,
    sessionView: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    liveEvents: MutableState<List<UiMessage>>,
    components: MutableState<List<ComponentRecord>>,
    remoteComponents: MutableState<List<RemoteComponentRecord>>,
    componentDetail: MutableState<ComponentRecord?>,
    remoteComponentDetail: MutableState<RemoteComponentRecord?>,
    remoteComponentVersions: MutableState<List<String>>,
    componentManifest: MutableState<JSONObject?>,
    componentManifestCache: MutableState<Map<String, JSONObject?>>,
    componentAudit: MutableState<ComponentAuditQuery?>,
    componentAuditError: MutableState<String?>,
    selectedComponentId: MutableState<String?>,
    selectedRemoteComponentId: MutableState<String?>,
    prefs: SharedPreferences,
    baseUrl: MutableState<String>,
    lang: MutableState<String>,
    relayUrl: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayDeviceName: MutableState<String>,
    cli: MutableState<String>,
    messageFontSizeSp: MutableState<Float>,
    userMessageColorArgb: MutableState<Long>,
    assistantMessageColorArgb: MutableState<Long>,
    outputMode: MutableState<String>,
    screenAwakeMode: MutableState<ScreenAwakeMode>,
    scope: CoroutineScope,
    activeWebSocket: MutableState<WebSocket?>,
    statusMessage: MutableState<UiMessage?>,
    sessionListAvailable: MutableState<Boolean>,
    client: OkHttpClient,
    viewGeneration: MutableState<Int>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    componentBusy: MutableState<Boolean>,
    panelUiContext: JSONObject,
    componentScope: MutableState<String>,
    remoteSearchQuery: MutableState<String>,
    componentStatusMessage: MutableState<UiMessage?>,
    componentPermissions: MutableState<ComponentPermissionsView?>,
    componentCredentials: MutableState<ComponentCredentialsView?>,
    transcriptCoordinator: SessionTranscriptCoordinator,
    viewRefreshJobs: MutableMap<String, Job>,
    sessionListRefreshJob: MutableState<Job?>,
) {
    // The mode is read again for every frame, so toggling relayEnabled changes how the very next
    // message is parsed.
    if (relayEnabled.value) {
        // Passes handleRelayMessage the current String in selectedAgentId.value, not the holder,
        // so that argument keeps the old id even if onPresence changes the selection. The presence
        // callback first removes repeats: each member's key is its role and deviceId joined by
        // "|", and filterTo keeps a member only when HashSet.add returns true, so the first
        // occurrence wins. For example, two entries with the same role and device "d1" become one,
        // while "d1" under a different role stays. Live events are appended to liveEvents and
        // trimmed to the last 120.
        handleRelayMessage(
            raw = text,
            relayResponses = relayResponses,
            selectedAgentId = selectedAgentId.value,
            onPresence = { joined ->
                val seen = HashSet<String>()
                val joinedUnique = joined.filterTo(mutableListOf()) { member ->
                    seen.add("${member.role}|${member.deviceId}")
                }
                relayMembers.value = joinedUnique
                relayPresenceReceived.value = true
                joinedUnique.firstOrNull { it.deviceId == relayDeviceId }?.let {
                    // The admin flag follows this device's own entry in the de-duplicated list,
                    // matched on relayDeviceId. If the device is not in the presence list,
                    // relayAdmin keeps its previous value. If the device appears under several
                    // roles, the first entry decides.
                    relayAdmin.value = it.admin
                }
                pairedBases.value = mergePairedBaseOnlineStates(
                    pairedBases.value,
                    true,
                    relayRoom.value,
                    joinedUnique,
                    relayRoomSummaries.value,
                    relayDeviceId,
                    true
                )
                val roomBases = joinedUnique.filter { it.isAgent && it.online }
                val preferredBaseId = resolveSelectedRelayBaseId(selectedAgentId.value, joinedUnique)
                if (preferredBaseId != selectedAgentId.value && preferredBaseId != null) {
                    // A switch happens when the resolved id is non-null and differs from the
                    // current selection, without the online-agent check used further down.
                    // switchSessionScope receives the new id as an argument while selectedAgentId
                    // still holds the old one, because the holder is only updated after this call
                    // returns.
                    switchSessionScope(
                        sessionListCoordinator,
                        relayRoom,
                        selectedAgentId,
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
                        relayRoom.value,
                        preferredBaseId
                    )
                    // The selection is set before saveConfig and the loads below, because they
                    // read selectedAgentId from the holder; reordering would save and load against
                    // the previous base.
                    selectedAgentId.value = preferredBaseId
                    // saveConfig is handed prefs and the holders themselves, so it sees the values
                    // current at this point, including the newly chosen agent id.
                    saveConfig(
                        prefs,
                        baseUrl,
                        lang,
                        relayEnabled,
                        relayUrl,
                        relayRoom,
                        relayToken,
                        relayPairToken,
                        relayDeviceName,
                        relayAdmin,
                        selectedAgentId,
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
                        screenAwakeMode
                    )
                    // After a switch, sessions are loaded every time, unlike the path below, which
                    // skips the load when a session list is already present.
                    loadSessions(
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
                    )
                    // Components are also reloaded on every switch, even when the list is not
                    // empty, because the list may belong to the previous base.
                    loadComponents(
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
                        componentBusy,
                        client,
                        relayResponses,
                        panelUiContext,
                        componentScope,
                        remoteSearchQuery,
                        remoteComponents,
                        componentStatusMessage,
                        selectedRemoteComponentId,
                        remoteComponentDetail,
                        remoteComponentVersions,
                        componentAudit,
                        componentAuditError,
                        components,
                        componentManifestCache,
                        selectedComponentId,
                        componentDetail,
                        componentManifest,
                        componentPermissions,
                        componentCredentials
                    )
                    // This only leaves the presence lambda, not handleWebSocketMessage. It stops
                    // the same presence message from also running the checks and loads below, so
                    // sessions would not load twice. If no switch was needed, sessions load only
                    // when a preferred id exists, that id is an online agent in the room, and the
                    // session list is unavailable or empty. Example: the selection is "b1", the
                    // resolved id is "b1", b1 is online with isAgent set, and allSessions is
                    // empty, so loadSessions runs.
                    return@handleRelayMessage
                }
                if (preferredBaseId == null) return@handleRelayMessage
                if (!roomBases.any { it.deviceId == preferredBaseId }) return@handleRelayMessage
                if (sessionListAvailable.value && allSessions.value.isNotEmpty()) return@handleRelayMessage
                loadSessions(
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
                )
                if (components.value.isEmpty()) {
                    // Components are loaded here only when the list is empty, so repeated presence
                    // messages for the same base leave an existing component list untouched.
                    // Transcript payloads go to applyLiveTranscript, and component events are
                    // passed to handleComponentPermissionEvent as its permission argument.
                    loadComponents(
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
                        componentBusy,
                        client,
                        relayResponses,
                        panelUiContext,
                        componentScope,
                        remoteSearchQuery,
                        remoteComponents,
                        componentStatusMessage,
                        selectedRemoteComponentId,
                        remoteComponentDetail,
                        remoteComponentVersions,
                        componentAudit,
                        componentAuditError,
                        components,
                        componentManifestCache,
                        selectedComponentId,
                        componentDetail,
                        componentManifest,
                        componentPermissions,
                        componentCredentials
                    )
                }
            },
            onLiveEvent = { payload ->
                liveEvents.value = (liveEvents.value + UiMessage.Raw(payload)).takeLast(120)
            },
            onTranscript = { payload ->
                applyLiveTranscript(
                    transcriptCoordinator,
                    selectedSessionId,
                    viewRefreshJobs,
                    scope,
                    viewGeneration,
                    client,
                    relayResponses,
                    baseUrl,
                    relayEnabled,
                    activeWebSocket,
                    selectedAgentId,
                    displayEntryCache,
                    sessionView,
                    statusMessage,
                    liveEvents,
                    sessionListRefreshJob,
                    relayMembers,
                    prefs,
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
                    sessionListAvailable,
                    sessionListCoordinator,
                    allSessions,
                    sessions,
                    downloadRetryFile,
                    payload
                )
            },
            onSessionId = { _ ->
            },
            onComponentEvent = { payload ->
                handleComponentPermissionEvent(
                    selectedComponentId = selectedComponentId,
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
                    componentBusy = componentBusy,
                    client = client,
                    relayResponses = relayResponses,
                    panelUiContext = panelUiContext,
                    componentScope = componentScope,
                    remoteSearchQuery = remoteSearchQuery,
                    remoteComponents = remoteComponents,
                    componentStatusMessage = componentStatusMessage,
                    selectedRemoteComponentId = selectedRemoteComponentId,
                    remoteComponentDetail = remoteComponentDetail,
                    remoteComponentVersions = remoteComponentVersions,
                    componentAudit = componentAudit,
                    componentAuditError = componentAuditError,
                    components = components,
                    componentManifestCache = componentManifestCache,
                    componentDetail = componentDetail,
                    componentManifest = componentManifest,
                    componentPermissions = componentPermissions,
                    componentCredentials = componentCredentials,
                    permission = payload
                )
            },
        )
    } else {
        // Direct mode has no callback dispatch, so the frame's type and session id are pulled from
        // the raw text here. Either may be null.
        val msgType = text.relayTypeOrNull()
        // The session id is read even for transcript frames but is only used by the else-if branch
        // below.
        val msgSessionId = text.sessionIdOrNull()
        // The transcript check comes first: a "session.transcript" frame is only applied as a live
        // transcript, even when it names the selected session, so it never also triggers
        // loadSessionView.
        if (msgType == "session.transcript") {
            // In direct mode the whole raw frame is passed as the payload, whereas in relay mode
            // onTranscript receives whatever payload handleRelayMessage extracted.
            applyLiveTranscript(
                transcriptCoordinator,
                selectedSessionId,
                viewRefreshJobs,
                scope,
                viewGeneration,
                client,
                relayResponses,
                baseUrl,
                relayEnabled,
                activeWebSocket,
                selectedAgentId,
                displayEntryCache,
                sessionView,
                statusMessage,
                liveEvents,
                sessionListRefreshJob,
                relayMembers,
                prefs,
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
                sessionListAvailable,
                sessionListCoordinator,
                allSessions,
                sessions,
                downloadRetryFile,
                text
            )
        } else if (msgSessionId != null && msgSessionId == selectedSessionId.value) {
            // Reloads the view only for a frame whose session id is non-null and equal to the
            // current selection. When no session is selected, nothing matches. Example: the
            // selection is "s1" and the frame names "s2", so nothing happens. Frames without a
            // session id are also ignored.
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
                msgSessionId
            )
        }
    }
}
