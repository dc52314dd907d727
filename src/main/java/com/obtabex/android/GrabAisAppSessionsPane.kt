/*
 * Draws the sessions screen from state that the caller owns. Every list, selection and setting
 * arrives as a MutableState; the pane only writes new values or hands the states to suspend
 * helpers launched in the given scope. The lambdas open, start, delete and kill are the only
 * routes into loading, creating, removing or stopping a session, and the chips, rail and create
 * form all call them. Filter and search edits are written back and followed by save. A
 * LaunchedEffect keyed on those values then re-filters allSessions into sessions. The transcript
 * reads displayEntryCache under the selected id.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * The sessions pane: the session chips, CLI and status filters and search over the session list, the New Session
 * dialog, the session rail (select, Wake, Kill, Delete), the selected session's transcript (or an
 * empty state) and the input with Send. Wake, Kill and Delete need canManageSessions.
 */
@Composable
internal fun SessionsPane(
    copy: UiCopy,
    scope: CoroutineScope,
    context: Context,
    prefs: SharedPreferences,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    relayDeviceId: String,
    currentBaseName: String,
    targetBaseOnline: Boolean,
    canManageSessions: Boolean,
    save: () -> Unit,
    busy: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    lang: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayDeviceName: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    relayMembers: MutableState<List<RelayMember>>,
    relayConnectionState: MutableState<RelayConnectionState?>,
    relayPresenceReceived: MutableState<Boolean>,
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
    activeWebSocket: MutableState<WebSocket?>,
    statusMessage: MutableState<UiMessage?>,
    sessionListCoordinator: SessionListCoordinator,
    transcriptCoordinator: SessionTranscriptCoordinator,
    allSessions: MutableState<List<SessionRecord>>,
    sessions: MutableState<List<SessionRecord>>,
    selectedSessionId: MutableState<String?>,
    sessionView: MutableState<SessionView?>,
    downloadRetryFile: MutableState<WorkspaceFile?>,
    viewGeneration: MutableState<Int>,
    displayEntryCache: MutableState<Map<String, List<SessionConversationEntryData>>>,
    liveEvents: MutableState<List<UiMessage>>,
    workspaceFiles: MutableState<List<WorkspaceFile>>,
    inputText: MutableState<String>,
    inputFollowUpRefreshJobs: MutableMap<String, MutableList<Job>>,
) {
    val colors = LocalGrabAiColors.current
    // The create form's open flag and typed name are remembered here rather than hoisted, so they
    // reset when the pane leaves composition.
    val newSessionOpen = remember { mutableStateOf(false) }
    val newSessionName = remember { mutableStateOf("") }
    // The selection is written first, and the same id is then passed to loadSessionView
    // explicitly. Unlike start, delete and kill, this call is not wrapped in scope.launch.
    val open: (String) -> Unit = { id ->
        selectedSessionId.value = id
        loadSessionView(
            scope, viewGeneration, client, relayResponses, baseUrl, relayEnabled, activeWebSocket, selectedAgentId,
            selectedSessionId, displayEntryCache, sessionView, statusMessage, liveEvents, id,
        )
    }
    // The name is read before launching. Create clears newSessionName right after calling
    // start(null), and this early read keeps the typed name for the launched call.
    val start: (String?) -> Unit = { id ->
        val name = newSessionName.value
        scope.launch {
            startSessionAndUpdateState(
                id, name, busy, statusMessage, client, relayResponses, baseUrl, relayEnabled,
                activeWebSocket, selectedAgentId, cli, outputMode, sessionListCoordinator, relayRoom, selectedSessionId,
                hideEndedSessions, sessionCliFilter, sessionStatusFilter, sessionSearchQuery, allSessions, sessions,
                sessionView, downloadRetryFile, scope, viewGeneration, displayEntryCache, liveEvents,
            )
        }
    }

    // Permission is not checked here. The chip's onDelete and the rail, which receives
    // canManageSessions, decide whether to call it.
    val delete: (String) -> Unit = { id ->
        scope.launch {
            deleteSessionAndUpdateState(
                id, busy, statusMessage, client, relayResponses, baseUrl, relayEnabled, activeWebSocket, selectedAgentId,
                allSessions, selectedSessionId, sessionListCoordinator, relayRoom, hideEndedSessions, sessionCliFilter,
                sessionStatusFilter, sessionSearchQuery, sessions, sessionView, downloadRetryFile, displayEntryCache,
                scope, viewGeneration, liveEvents, context, relayDeviceId, currentBaseName, targetBaseOnline,
                relayDeviceName, relayConnectionState, relayUrl,
            )
        }
    }

    // The session chips: a tap opens the session, a long press deletes it.
    val visibleSessions = sessions.value
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips are keyed by session id, so a chip keeps its state when the list reorders. LazyRow
        // keys must be unique, so two records with the same id cannot share the row.
        items(
            visibleSessions.size,
            SessionStripKey({ (it as SessionRecord).id }, visibleSessions),
            SessionStripContentType(SessionStripNoContentType, visibleSessions),
        ) { index ->
            SessionStripItem(
                visibleSessions,
                selectedSessionId.value,
                selectedSessionId.value.takeIf { sessionView.value?.isWorking() == true },
                onDelete = { id ->
                    if (canManageSessions) delete(id) else statusMessage.value = UiMessage.AdminPermissionRequired
                },
                onSelect = open,
            )(this, index)
        }
    }

    // A changed filter or search filters the loaded list again; a newly selected session opens.
    LaunchedEffect(hideEndedSessions.value, sessionCliFilter.value, sessionStatusFilter.value, sessionSearchQuery.value) {
        // The last argument, allSessions.value, is the full loaded list that the filters are
        // applied to; applySessions also receives sessions and the selection states.
        applySessions(
            sessionListCoordinator, relayRoom, selectedAgentId, selectedSessionId, hideEndedSessions, sessionCliFilter,
            sessionStatusFilter, sessionSearchQuery, allSessions, sessions, sessionView, downloadRetryFile, allSessions.value,
        )
        // The session is opened only when no view is loaded, so re-filtering while a transcript is
        // shown does not reload it.
        selectedSessionId.value?.takeIf { sessionView.value == null }?.let(open)
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(copy.sessions, modifier = Modifier.weight(1f))
        // The button toggles the create form, so a second tap hides it again.
        Button(onClick = { newSessionOpen.value = !newSessionOpen.value }) { Text(copy.startNewSession) }
    }
    if (newSessionOpen.value) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, colors.panelBorder, GrabAiShapes.card)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(copy.createSession)
            OutlinedTextField(
                value = newSessionName.value,
                onValueChange = { newSessionName.value = it },
                label = { Text(copy.sessionName) },
                placeholder = { Text(copy.sessionNameHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(copy.agentTool)
            // The stored values are "codex" and "claude-code", and they are written straight into
            // cli, which start later passes on. The Codex label is a fixed string rather than
            // UiCopy text.
            choices(listOf("codex" to "Codex", "claude-code" to copy.claudeDev), cli.value) { cli.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The order is save, then start with a null id, then close the form and clear the
                // name. The button is disabled while busy is true.
                Button(
                    onClick = {
                        save()
                        start(null)
                        newSessionOpen.value = false
                        newSessionName.value = ""
                    },
                    enabled = !busy.value,
                ) { Text(copy.create) }
                // Cancel only closes the form, so the typed name is still there when it reopens.
                TextButton(onClick = { newSessionOpen.value = false }) { Text(copy.cancel) }
            }
        }
    }
    choices(
        listOf(
            SessionCliFilter.All to copy.allCliSessions,
            SessionCliFilter.Codex to copy.codexSessions,
            SessionCliFilter.Claude to copy.claudeSessions,
        ),
        sessionCliFilter.value,
    ) {
        // Each pick is followed by save. Because the filter is a key of the LaunchedEffect above,
        // the effect then runs again.
        sessionCliFilter.value = it
        save()
    }
    choices(
        listOf(
            SessionStatusFilter.All to copy.allStatusSessions,
            SessionStatusFilter.Running to copy.runningSessions,
            SessionStatusFilter.Ended to copy.endedSessions,
        ),
        sessionStatusFilter.value,
    ) {
        // Same pattern as the CLI filter: write, save, and the keyed effect re-filters.
        sessionStatusFilter.value = it
        save()
    }
    // save runs on every keystroke. Each change also restarts the keyed LaunchedEffect, which
    // cancels the run still in progress.
    OutlinedTextField(
        value = sessionSearchQuery.value,
        onValueChange = {
            sessionSearchQuery.value = it
            save()
        },
        label = { Text(copy.sessionSearch) },
        placeholder = { Text(copy.sessionSearchHint) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )

    val selectedId = selectedSessionId.value
    // The record is looked up only among visible sessions. If a filter hides the selected session,
    // selected becomes null while selectedId stays, so the title shows noSession and input is
    // disabled, yet entries are still read from the cache by id.
    val selected = visibleSessions.firstOrNull { it.id == selectedId }
    val entries = selectedId?.let { displayEntryCache.value[it] }.orEmpty()
    // The view must belong to the selected id, so a view left over from an earlier session never
    // shows the spinner. isWorking gets the cached entries as well.
    val working = sessionView.value?.takeIf { it.sessionId == selectedId }?.isWorking(entries) == true
    val kill: (String) -> Unit = { id ->
        scope.launch {
            // This helper receives nearly every state this pane holds, including prefs and the
            // appearance settings.
            killSelectedSession(
                id, busy, statusMessage, client, relayResponses, baseUrl, relayEnabled, activeWebSocket, selectedAgentId,
                allSessions, sessionListCoordinator, relayRoom, selectedSessionId, hideEndedSessions, sessionCliFilter,
                sessionStatusFilter, sessionSearchQuery, sessions, sessionView, downloadRetryFile, context, relayDeviceId,
                currentBaseName, targetBaseOnline, relayDeviceName, relayConnectionState, relayUrl, scope, viewGeneration,
                displayEntryCache, liveEvents, relayMembers, prefs, lang, relayToken, relayPairToken, relayAdmin,
                pairedBases, cli, messageFontSizeSp, userMessageColorArgb, assistantMessageColorArgb, outputMode,
                screenAwakeMode, relayPresenceReceived, workspaceFiles,
            )
        }
    }
    // The rail is capped at 360dp and scrolls inside that height.
    LazyColumn(
        modifier = Modifier.heightIn(max = 360.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The second flag allows actions when the relay is off or the target base is online. For
        // example, with the relay on and the base offline it is false. The last argument is the
        // callback used when a managing action lacks permission.
        items(
            visibleSessions.size,
            ConversationRailItemKey({ it.id }, visibleSessions),
            ConversationRailContentType(ConversationRailNoContentType, visibleSessions),
        ) { index ->
            ConversationRailItemContent(
                visibleSessions, selectedId, selectedId.takeIf { working }, copy, open, canManageSessions,
                !relayEnabled.value || targetBaseOnline, start, kill, delete,
                { statusMessage.value = UiMessage.AdminPermissionRequired },
            )(this, index)
        }
    }

    Text("${copy.transcript} · ${selected?.displayName() ?: copy.noSession}")
    if (working) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WorkingSpinner()
            Text(copy.workingOnSession)
        }
    }
    // The first matching case wins. With the relay on and the base offline, emptySelectAgent is
    // shown even if entries are cached for the selected session.
    val emptyLines = when {
        relayEnabled.value && !targetBaseOnline -> listOf(copy.emptySelectAgent)
        visibleSessions.isEmpty() -> listOf(copy.emptyNoSession)
        entries.isEmpty() -> listOf(copy.emptySession)
        else -> emptyList()
    }
    // 0 stands for the default colour of each speaker.
    val userColor = userMessageColorArgb.value.takeIf { it != 0L }?.let(::Color) ?: colors.primaryText
    val assistantColor = assistantMessageColorArgb.value.takeIf { it != 0L }?.let(::Color) ?: colors.primaryText
    val transcriptState = rememberLazyListState()
    // The effect reruns when the selection changes or entries are added or removed, and it jumps
    // to the last entry. It is skipped when the list is empty, because lastIndex would then be -1.
    LaunchedEffect(selectedId, entries.size) {
        if (entries.isNotEmpty()) transcriptState.scrollToItem(entries.lastIndex)
    }
    // The transcript is capped at 480dp. It shows either the empty-state lines or the entries,
    // never both.
    LazyColumn(
        state = transcriptState,
        modifier = Modifier.heightIn(max = 480.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (emptyLines.isNotEmpty()) {
            // Empty-state lines are keyed by their own text. Each case above yields at most one
            // line, so the keys cannot collide.
            items(
                emptyLines.size,
                WorkspacePaneLineKey({ it }, emptyLines),
                WorkspacePaneLineContentType(WorkspacePaneLineNoContentType(), emptyLines),
            ) { index ->
                WorkspacePaneItemContent(
                    emptyLines, copy, messageFontSizeSp.value, userColor, assistantColor,
                )(this, index)
            }
        } else {
            // Entries carry no id and may repeat, so they go unkeyed.
            items(entries.size, null, WorkspacePaneEntryContentType(WorkspacePaneEntryNoContentType(), entries)) { index ->
                WorkspacePaneEntryContent(entries, copy, messageFontSizeSp.value, userColor, assistantColor)(this, index)
            }
        }
    }
    // Input requires a selected record that is visible under the current filters, that record's
    // acceptsInput, and no call in progress.
    val acceptsInput = selected?.acceptsInput() == true && !busy.value
    OutlinedTextField(
        value = inputText.value,
        onValueChange = { inputText.value = it },
        label = { Text(copy.inputLabel) },
        enabled = acceptsInput,
        modifier = Modifier.fillMaxWidth(),
    )
    Button(
        onClick = {
            val id = selected?.id
            if (id != null) scope.launch {
                // The text at click time is passed along with the inputText state itself, and the
                // id comes from the visible record rather than directly from selectedSessionId.
                submitSessionInput(
                    busy, client, id, inputText.value, relayResponses, baseUrl, relayEnabled, activeWebSocket,
                    selectedAgentId, displayEntryCache, inputText, statusMessage, context, relayDeviceId,
                    currentBaseName, targetBaseOnline, relayDeviceName, relayConnectionState, relayUrl, relayRoom,
                    inputFollowUpRefreshJobs, transcriptCoordinator, scope, selectedSessionId, viewGeneration,
                    sessionView, liveEvents,
                )
            }
        },
        enabled = acceptsInput,
    ) { Text(copy.send) }
}
