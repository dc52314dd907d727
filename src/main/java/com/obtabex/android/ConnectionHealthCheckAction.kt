/*
 * Turns a large set of screen state into a zero-argument callback that runs the connection health
 * check each time it is invoked. Calling this function does no checking of its own. It only
 * captures its parameters and passes every one of them unchanged, by name, to
 * checkConnectionHealth. The MutableState holders, the preferences, the client, the response map
 * and the JSONObject are captured as references. This lets the check see whatever they hold when
 * it runs.
 */
package com.obtabex.android

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient
import okhttp3.WebSocket

import org.json.JSONObject

/**
 * The function body is a lambda, so building the action has no side effects, and each call to the
 * returned function starts a new checkConnectionHealth call with the same captured arguments. The
 * plain String and Boolean arguments (relayDeviceId, currentBaseName, targetBaseOnline) are fixed
 * when the lambda is built. If the base name or online flag changes, a new action must be created,
 * or the check will use the old values. The MutableState values are instead read through their
 * holders.
 */
fun connectionHealthCheckAction(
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
): () -> Unit = {
    checkConnectionHealth(
        scope = scope,
        healthCheckBusy = healthCheckBusy,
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
        healthStatusMessage = healthStatusMessage,
        context = context,
        relayDeviceId = relayDeviceId,
        currentBaseName = currentBaseName,
        targetBaseOnline = targetBaseOnline,
        relayConnectionState = relayConnectionState,
        client = client,
        relayResponses = relayResponses,
        panelUiContext = panelUiContext,
    )
}
