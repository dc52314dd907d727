/*
 * Ties the app's shared MutableState holders to the Base, directly or over the relay. It covers
 * relay reconnect with a growing delay, saving every setting, choosing the Base that requests go
 * to, and loading sessions and components. It also switches between room and Base scopes and
 * reacts to live socket frames. Many functions take the full settings list because
 * requestTargetBaseId may adopt another online Base and then save every setting through
 * saveConfig. The loaders start coroutines on the caller's scope, read connection state at run
 * time and write results back into the holders. Their failures become UiMessage values in a status
 * holder rather than errors thrown to the caller.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient
import okhttp3.WebSocket

import org.json.JSONObject

/**
 * Longest wait, in seconds, between two relay reconnect attempts.
 */
private const val RELAY_RECONNECT_MAX_DELAY_SECONDS = 30

/**
 * Seconds to wait before reconnect attempt number attempt (1-based): 1, 2, 4, 8, 16, then 30.
 */
private fun relayReconnectDelaySeconds(attempt: Int): Int =
    minOf(RELAY_RECONNECT_MAX_DELAY_SECONDS, 1 shl (attempt - 1).coerceIn(0, 5))

/**
 * Stops a pending relay reconnect and clears its countdown.
 */
internal fun cancelReconnect(
    reconnectJob: MutableState<Job?>,
    reconnectCountdownSeconds: MutableState<Int?>,
) {
    // When nothing is pending, cancel is skipped. Clearing both holders afterwards means a later
    // call can tell that no retry and no countdown remain.
    reconnectJob.value?.cancel()
    reconnectJob.value = null
    reconnectCountdownSeconds.value = null
}

/**
 * Retries the relay connection after a failure or an unexpected close. The wait grows with each
 * attempt; reconnectCountdownSeconds and the status line count it down one second at a time, then
 * connectWsAction reconnects (not manual). A later call replaces a pending retry.
 */
internal fun scheduleRelayReconnect(
    scope: CoroutineScope,
    relayEnabled: MutableState<Boolean>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    statusMessage: MutableState<UiMessage?>,
    reconnectJob: MutableState<Job?>,
    reconnectAttempt: MutableState<Int>,
    reconnectCountdownSeconds: MutableState<Int?>,
    context: Context,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    relayDeviceName: MutableState<String>,
    activeWebSocket: MutableState<WebSocket?>,
    relayUrl: MutableState<String>,
    baseUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    selectedAgentId: MutableState<String?>,
    connectWsAction: Ref.ObjectRef<(Boolean) -> Unit>,
    reason: String,
) {
    // Any pending retry and its countdown are stopped first, so only the newest schedule can
    // reconnect.
    cancelReconnect(reconnectJob, reconnectCountdownSeconds)
    reconnectAttempt.value += 1
    // The attempt is incremented before the delay is derived, so the first retry waits 1 second.
    // Attempt 3 gives 1 shl 2 = 4 seconds. Attempt 6 gives 1 shl 5 = 32, which is capped to 30.
    // Later attempts clamp the shift at 5 and stay at 30.
    val delaySeconds = relayReconnectDelaySeconds(reconnectAttempt.value)
    // The RECONNECTING state is set before the diagnostic is recorded, and the diagnostic receives
    // the same state holder. The reason is stored as the diagnostic's error, with the attempt and
    // delay as details.
    relayConnectionState.value = RelayConnectionState.RECONNECTING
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
        operation = "relay.reconnect",
        status = "scheduled",
        error = reason,
        details = diagnosticDetails("attempt" to reconnectAttempt.value, "delaySeconds" to delaySeconds),
    )
    // The job is stored so that cancelReconnect can stop the countdown. For delaySeconds 4, the
    // countdown and status show 4, 3, 2, 1, one second apart, and the reconnect happens about 4
    // seconds after scheduling.
    reconnectJob.value = scope.launch {
        for (seconds in delaySeconds downTo 1) {
            reconnectCountdownSeconds.value = seconds
            statusMessage.value = UiMessage.Reconnecting(seconds, reason)
            delay(1_000L)
        }
        // Cleared before reconnecting, so a cancelReconnect made by the connect itself does not
        // cancel this coroutine.
        reconnectJob.value = null
        reconnectCountdownSeconds.value = null
        // Relay may have been switched off during the countdown.
        if (!relayEnabled.value) return@launch
        statusMessage.value = UiMessage.ReconnectingNow
        // connectWsAction is a Ref, so the lambda it holds at this moment is the one called, even
        // if it was assigned after scheduling. false marks the connect as automatic.
        connectWsAction.element(false)
    }
}

/**
 * Writes every setting to the cli_on_hand preferences, under the keys the app reads them with.
 */
internal fun saveConfig(
    prefs: SharedPreferences,
    baseUrl: MutableState<String>,
    lang: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayDeviceName: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    selectedAgentId: MutableState<String?>,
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
) {
    // Every value goes in one editor and is committed with apply(), which returns without waiting
    // for the disk write. A null selectedAgentId is stored as "". pairedBases is stored as JSON
    // text, and the three enum settings are stored by their storageKey.
    prefs.edit()
        .putString("baseUrl", baseUrl.value)
        .putString("lang", lang.value)
        .putBoolean("relayEnabled", relayEnabled.value)
        .putString("relayUrl", relayUrl.value)
        .putString("relayRoom", relayRoom.value)
        .putString("relayToken", relayToken.value)
        .putString("relayPairToken", relayPairToken.value)
        .putString("relayDeviceName", relayDeviceName.value)
        .putBoolean("relayAdmin", relayAdmin.value)
        .putString("selectedAgentId", selectedAgentId.value.orEmpty())
        .putString("pairedBases", pairedBases.value.toJson())
        .putString("cli", cli.value)
        .putFloat("messageFontSizeSp", messageFontSizeSp.value)
        .putLong("userMessageColorArgb", userMessageColorArgb.value)
        .putLong("assistantMessageColorArgb", assistantMessageColorArgb.value)
        .putBoolean("hideEndedSessions", hideEndedSessions.value)
        .putString("sessionCliFilter", sessionCliFilter.value.storageKey)
        .putString("sessionStatusFilter", sessionStatusFilter.value.storageKey)
        .putString("sessionSearchQuery", sessionSearchQuery.value)
        .putString("outputMode", outputMode.value)
        .putString("screenAwakeMode", screenAwakeMode.value.storageKey)
        .apply()
}

/**
 * The Base that requests go to. Over the relay this is the selected Base while it is online, else
 * the first online Base, which then becomes the selection and is saved; with no Base to address
 * the status line says so and null is returned. Direct mode uses the selection as it is.
 */
internal fun requestTargetBaseId(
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
    statusMessage: MutableState<UiMessage?>,
): String? {
    // In direct mode the selection is returned unchanged, possibly null, with no status message
    // and nothing saved.
    if (!relayEnabled.value) return selectedAgentId.value
    val baseId = resolveSelectedRelayBaseId(selectedAgentId.value, relayMembers.value)
    if (baseId == null) {
        // Once relay presence has arrived, a missing Base means none is in the room. Before that,
        // it is reported as no Base selected.
        statusMessage.value = if (relayPresenceReceived.value) UiMessage.NoAgentInRoom else UiMessage.NoAgentSelected
        return null
    }
    // Settings are saved only when the resolved Base differs from the selection, so repeated
    // requests to the same Base do not rewrite preferences each time.
    if (baseId != selectedAgentId.value) {
        selectedAgentId.value = baseId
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
    }
    // The returned id is never null in relay mode, because that case returned earlier.
    return baseId
}

/**
 * Loads the session list of the current room/base scope (directly or over the relay), applies it
 * and opens the session selected afterwards. sessionListAvailable follows the outcome.
 */
internal fun loadSessions(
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
    sessionListAvailable: MutableState<Boolean>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    sessionListCoordinator: SessionListCoordinator,
    selectedSessionId: MutableState<String?>,
    allSessions: MutableState<List<SessionRecord>>,
    sessions: MutableState<List<SessionRecord>>,
    sessionView: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    viewGeneration: MutableState<Int>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    liveEvents: MutableState<List<UiMessage>>,
) {
    // The target is resolved on the calling thread before launch, and this may change and save
    // selectedAgentId.
    val targetBaseId = requestTargetBaseId(
        relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
        relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp, userMessageColorArgb,
        assistantMessageColorArgb, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
        outputMode, screenAwakeMode, relayPresenceReceived, statusMessage,
    )
    // Only relay mode needs a target. In direct mode a null target still goes on to fetch.
    if (relayEnabled.value && targetBaseId == null) {
        sessionListAvailable.value = false
        return
    }
    // The fetch reads baseUrl, relayEnabled and activeWebSocket when the coroutine runs, so
    // changes made between the call and the run take effect.
    scope.launch {
        runCatching {
            fetchSessions(client, baseUrl.value, relayEnabled.value, relayResponses, activeWebSocket.value, targetBaseId)
        }.onSuccess { loaded ->
            sessionListAvailable.value = true
            // applySessions receives the loaded list with the filters and selection holders. The
            // view below is loaded for whatever selection it leaves behind.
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
                loaded
            )
            // With no selected session after applying, no view is loaded.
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
        }.onFailure { error ->
            sessionListAvailable.value = false
            // A failed fetch marks the list unavailable and puts the short error in the status
            // line. The session state set before the failure is left as it was.
            statusMessage.value = UiMessage.ListFailed(error.shortMessage())
        }
    }
}

/**
 * Leaves the current room/base scope for targetRoomId/targetAgentId: the outgoing session list is
 * remembered, the target's cached list and selection are restored, and the open view, retry file,
 * live events and every component state of the old scope are cleared. relayRoom and
 * selectedAgentId still hold the outgoing scope; the caller moves them.
 */
internal fun switchSessionScope(
    sessionListCoordinator: SessionListCoordinator,
    relayRoom: MutableState<String>,
    selectedAgentId: MutableState<String?>,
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
    targetRoomId: String,
    targetAgentId: String?,
) {
    // The coordinator gets the outgoing room and Base, its sessions and selection, and the target
    // ids with the current filters. It returns the target's list, filtered list and selection.
    // relayRoom and selectedAgentId are read as the outgoing scope here, so the caller must change
    // them only after this returns.
    val snapshot = sessionListCoordinator.switchScope(
        fromRoomId = relayRoom.value,
        fromAgentId = selectedAgentId.value,
        allSessions = allSessions.value,
        selectedSessionId = selectedSessionId.value,
        toRoomId = targetRoomId,
        toAgentId = targetAgentId,
        query = SessionListQuery(
            hideEndedSessions = hideEndedSessions.value,
            cliFilter = sessionCliFilter.value,
            statusFilter = sessionStatusFilter.value,
            searchQuery = sessionSearchQuery.value,
        ),
    )
    // The target's lists and selection come from the snapshot, and may be empty when the target
    // was never visited.
    allSessions.value = snapshot.allSessions
    sessions.value = snapshot.sessions
    selectedSessionId.value = snapshot.selectedSessionId
    // Everything below belongs to the outgoing Base and is dropped. This includes the manifest
    // cache, so loadComponents fetches manifests again for the new scope.
    sessionView.value = null
    downloadRetryFile.value = null
    liveEvents.value = emptyList()
    components.value = emptyList()
    remoteComponents.value = emptyList()
    componentDetail.value = null
    remoteComponentDetail.value = null
    remoteComponentVersions.value = emptyList()
    componentManifest.value = null
    componentManifestCache.value = emptyMap()
    componentAudit.value = null
    componentAuditError.value = null
    selectedComponentId.value = null
    selectedRemoteComponentId.value = null
}

/**
 * Loads one installed component's detail and its manifest, permissions, credentials and audit
 * (ComponentDetailSnapshots). An audit failure leaves the rest shown and is kept as auditError.
 */
internal suspend fun loadComponentDetail(
    componentId: String,
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    panelUiContext: JSONObject,
    componentDetail: MutableState<ComponentRecord?>,
    componentManifest: MutableState<JSONObject?>,
    componentManifestCache: MutableState<Map<String, JSONObject?>>,
    componentPermissions: MutableState<ComponentPermissionsView?>,
    componentCredentials: MutableState<ComponentCredentialsView?>,
    componentAudit: MutableState<ComponentAuditQuery?>,
    componentAuditError: MutableState<String?>,
) {
    // The detail fetch is not wrapped. If it throws, the exception reaches the caller and none of
    // the holders below change.
    val detail = fetchComponentDetail(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId, panelUiContext)
    // Only the audit is allowed to fail. Its exception is kept in the Result and turned into
    // auditError below. A failing manifest, permissions or credentials fetch still aborts the
    // whole load.
    val auditResult = runCatching {
        fetchComponentAudit(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId, panelUiContext)
    }
    // All fetches finish before any holder is written, in the order detail, audit, manifest,
    // permissions, credentials.
    val snapshots = ComponentDetailSnapshots(
        manifest = fetchComponentManifest(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId, panelUiContext),
        permissions = fetchComponentPermissions(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId, panelUiContext),
        credentials = fetchComponentCredentials(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId, panelUiContext),
        audit = auditResult.getOrNull(),
        auditError = auditResult.exceptionOrNull()?.shortMessage().orEmpty(),
    )
    // Writing everything after the fetches means a load that fails partway leaves the previous
    // component's data whole, not mixed with new data.
    componentDetail.value = detail
    componentManifest.value = snapshots.manifest
    // A new map is built with this component's manifest, replacing any cached entry, including a
    // cached null from a failed list-time fetch.
    componentManifestCache.value = componentManifestCache.value + (componentId to snapshots.manifest)
    componentPermissions.value = snapshots.permissions
    componentCredentials.value = snapshots.credentials
    componentAudit.value = snapshots.audit
    // A successful audit yields "" through orEmpty, which becomes null here, so the pane shows the
    // audit section instead of the error.
    componentAuditError.value = snapshots.auditError.ifBlank { null }
}

/**
 * Loads one remote component's detail and its versions.
 */
internal suspend fun loadRemoteComponentDetail(
    componentId: String,
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    panelUiContext: JSONObject,
    remoteComponentDetail: MutableState<RemoteComponentRecord?>,
    remoteComponentVersions: MutableState<List<String>>,
) {
    // A null target is sent as "". The detail is written before the versions are fetched, so a
    // failing versions call leaves the new detail with the previous versions and throws to the
    // caller.
    remoteComponentDetail.value = fetchRemoteComponentDetail(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId.orEmpty(), panelUiContext)
    remoteComponentVersions.value = fetchRemoteComponentVersions(client, baseUrl, componentId, relayEnabled, relayResponses, webSocket, targetBaseId.orEmpty(), panelUiContext)
}

/**
 * Loads the component list of componentScope: "remote" (the remote catalog, or a remote search
 * while remoteSearchQuery is set), "registry", or else the catalog. Manifests not cached yet are
 * fetched for the panels (a failed one is cached as null), and the selected component's detail is
 * reloaded. Failures show in componentStatusMessage.
 */
internal fun loadComponents(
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
    componentBusy: MutableState<Boolean>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    panelUiContext: JSONObject,
    componentScope: MutableState<String>,
    remoteSearchQuery: MutableState<String>,
    remoteComponents: MutableState<List<RemoteComponentRecord>>,
    componentStatusMessage: MutableState<UiMessage?>,
    selectedRemoteComponentId: MutableState<String?>,
    remoteComponentDetail: MutableState<RemoteComponentRecord?>,
    remoteComponentVersions: MutableState<List<String>>,
    componentAudit: MutableState<ComponentAuditQuery?>,
    componentAuditError: MutableState<String?>,
    components: MutableState<List<ComponentRecord>>,
    componentManifestCache: MutableState<Map<String, JSONObject?>>,
    selectedComponentId: MutableState<String?>,
    componentDetail: MutableState<ComponentRecord?>,
    componentManifest: MutableState<JSONObject?>,
    componentPermissions: MutableState<ComponentPermissionsView?>,
    componentCredentials: MutableState<ComponentCredentialsView?>,
) {
    val targetBaseId = requestTargetBaseId(
        relayEnabled, relayMembers, selectedAgentId, prefs, baseUrl, lang, relayUrl, relayRoom, relayToken,
        relayPairToken, relayDeviceName, relayAdmin, pairedBases, cli, messageFontSizeSp, userMessageColorArgb,
        assistantMessageColorArgb, hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery,
        outputMode, screenAwakeMode, relayPresenceReceived, statusMessage,
    )
    // In relay mode with no target, nothing is fetched. requestTargetBaseId has already set the
    // status message, and componentBusy is not touched.
    if (relayEnabled.value && targetBaseId == null) return
    scope.launch {
        // componentBusy stays true through list, manifests and detail. It is reset after
        // runCatching, so it clears after a failure too.
        componentBusy.value = true
        // The URL, relay flag and socket are captured once, so every call in this load uses the
        // same connection even if the state changes midway.
        val base = baseUrl.value
        val relay = relayEnabled.value
        val socket = activeWebSocket.value
        runCatching {
            // The scope is read inside the coroutine, so a scope change made just before launch is
            // the one that gets loaded.
            if (componentScope.value == "remote") {
                remoteComponents.value = if (remoteSearchQuery.value.isBlank()) {
                    fetchRemoteComponentCatalog(client, base, relay, relayResponses, socket, targetBaseId, panelUiContext)
                } else {
                    // Search needs a query and a non-null target string, so a null target is sent
                    // as "". The catalog call takes the nullable id as it is.
                    searchRemoteComponents(client, base, remoteSearchQuery.value, relay, relayResponses, socket, targetBaseId.orEmpty(), panelUiContext)
                }
                // The remote detail reloads only while a remote component is selected. Its failure
                // reaches onFailure after the list has already been replaced.
                selectedRemoteComponentId.value?.let { componentId ->
                    loadRemoteComponentDetail(componentId, client, base, relay, relayResponses, socket, targetBaseId, panelUiContext, remoteComponentDetail, remoteComponentVersions)
                }
            } else {
                // Only "registry" uses the registry. Any other non-remote scope, including
                // "catalog", loads the catalog.
                components.value = if (componentScope.value == "registry") {
                    fetchComponentRegistry(client, base, relay, relayResponses, socket, targetBaseId, panelUiContext)
                } else {
                    fetchComponentCatalog(client, base, relay, relayResponses, socket, targetBaseId, panelUiContext)
                }
                // Ids already in the cache are skipped, even when their cached value is null. A
                // manifest that failed once is not retried here until switchSessionScope clears
                // the cache or loadComponentDetail overwrites the entry. With ids a, b, c and only
                // b cached, a and c are fetched, one after another.
                components.value.filterNot { it.componentId in componentManifestCache.value }.forEach { component ->
                    val manifest = runCatching {
                        fetchComponentManifest(client, base, component.componentId, relay, relayResponses, socket, targetBaseId, panelUiContext)
                    }.getOrNull()
                    // Each fetch publishes a new map right away, so panels can appear one at a
                    // time while the rest are still loading. A failed fetch is stored as null.
                    componentManifestCache.value = componentManifestCache.value + (component.componentId to manifest)
                }
                // The selected detail loads last. If it throws, the list and manifests stay
                // updated but componentStatusMessage reports the components as unavailable.
                selectedComponentId.value?.let { componentId ->
                    loadComponentDetail(
                        componentId, client, base, relay, relayResponses, socket, targetBaseId, panelUiContext, componentDetail,
                        componentManifest, componentManifestCache, componentPermissions, componentCredentials, componentAudit,
                        componentAuditError,
                    )
                }
            }
        }.onFailure { error ->
            componentStatusMessage.value = UiMessage.ComponentsUnavailable(error.shortMessage())
        }
        // Reached after both success and failure, because runCatching does not rethrow.
        componentBusy.value = false
    }
}

/**
 * A runtime permission event from the socket (permission). The permissions it changes show in the
 * component list and in the open detail, so both reload.
 */
internal fun handleComponentPermissionEvent(
    selectedComponentId: MutableState<String?>,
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
    componentBusy: MutableState<Boolean>,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    panelUiContext: JSONObject,
    componentScope: MutableState<String>,
    remoteSearchQuery: MutableState<String>,
    remoteComponents: MutableState<List<RemoteComponentRecord>>,
    componentStatusMessage: MutableState<UiMessage?>,
    selectedRemoteComponentId: MutableState<String?>,
    remoteComponentDetail: MutableState<RemoteComponentRecord?>,
    remoteComponentVersions: MutableState<List<String>>,
    componentAudit: MutableState<ComponentAuditQuery?>,
    componentAuditError: MutableState<String?>,
    components: MutableState<List<ComponentRecord>>,
    componentManifestCache: MutableState<Map<String, JSONObject?>>,
    componentDetail: MutableState<ComponentRecord?>,
    componentManifest: MutableState<JSONObject?>,
    componentPermissions: MutableState<ComponentPermissionsView?>,
    componentCredentials: MutableState<ComponentCredentialsView?>,
    permission: JSONObject,
) {
    // The reload reads the current scope and selections, so whatever list and detail are showing
    // are fetched again, with the same Base resolution and busy flag as a manual reload.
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

/**
 * A live transcript frame (payload, the raw frame text) marks its session dirty. The coordinator's
 * plan reloads the open session's view after a short delay (one pending reload per session, in
 * viewRefreshJobs) and then the session list (one pending reload, in sessionListRefreshJob), so a
 * burst of frames costs one reload of each.
 */
internal fun applyLiveTranscript(
    transcriptCoordinator: SessionTranscriptCoordinator,
    selectedSessionId: MutableState<String?>,
    viewRefreshJobs: MutableMap<String, Job>,
    scope: CoroutineScope,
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
    sessionListRefreshJob: MutableState<Job?>,
    relayMembers: MutableState<List<RelayMember>>,
    prefs: SharedPreferences,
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
    sessionListAvailable: MutableState<Boolean>,
    sessionListCoordinator: SessionListCoordinator,
    allSessions: MutableState<List<SessionRecord>>,
    sessions: MutableState<List<SessionRecord>>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    payload: String,
) {
    // The session id is parsed from the raw frame and may be null. The coordinator returns a plan
    // whose view refresh and list refresh delay are each optional, and that plan decides which of
    // the two blocks below run.
    val plan = transcriptCoordinator.onTranscriptDirty(payload.transcriptSessionIdOrNull(), selectedSessionId.value)
    plan.viewRefresh?.let { refresh ->
        if (viewRefreshJobs[refresh.sessionId]?.isActive != true) {
            // Jobs are kept per session, so frames for different sessions each get their own
            // pending reload.
            viewRefreshJobs[refresh.sessionId] = scope.launch {
                delay(refresh.delayMs)
                // The entry is removed before loading, so a frame arriving during the load
                // schedules a fresh reload instead of being absorbed.
                viewRefreshJobs.remove(refresh.sessionId)
                // The selection may have moved during the delay; only the open session reloads.
                if (selectedSessionId.value != refresh.sessionId) return@launch
                // The view is loaded with the refresh's session id, which the check above has just
                // matched against the selection.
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
    plan.listRefreshDelayMs?.let { delayMs ->
        if (sessionListRefreshJob.value?.isActive != true) {
            sessionListRefreshJob.value = scope.launch {
                delay(delayMs)
                // The holder is cleared before loadSessions runs, so frames that arrive during the
                // load can schedule the next list reload.
                sessionListRefreshJob.value = null
                // loadSessions resolves the target Base again at this point and reloads the view
                // of the selected session afterwards.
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
            }
        }
    }
}
