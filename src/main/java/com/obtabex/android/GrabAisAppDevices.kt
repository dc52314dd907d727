/*
 * Compose pane for pairing this device with computers reached through a relay, then picking the
 * room, Base and agent to use. Pairing text, typed or read from a QR code, is parsed, merged into
 * pairedBases and selected. Selection writes the relay URL and pair token, turns the relay on,
 * switches scope and then reconnects. A polling loop keeps the room summaries and each paired
 * computer's online state current while the pane is shown. All shared state lives in the
 * MutableState parameters, which the caller owns and persists through save.
 */
package com.obtabex.android

import android.Manifest
import android.app.AlertDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * Devices: pairing by a pasted or scanned pair code, the paired computers with their online state
 * (room summaries every RELAY_ROOM_SUMMARY_REFRESH_MS), and the relay room's online members.
 * switchScope moves to another room and Base and stores the choice; connect reconnects.
 */
@Composable
internal fun DevicesPane(
    copy: UiCopy,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    relayDeviceId: String,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayRoom: MutableState<String>,
    relayToken: MutableState<String>,
    relayPairToken: MutableState<String>,
    relayAdmin: MutableState<Boolean>,
    selectedAgentId: MutableState<String?>,
    pairedBases: MutableState<List<PairedBase>>,
    relayMembers: MutableState<List<RelayMember>>,
    relayPresenceReceived: MutableState<Boolean>,
    relayRoomSummaries: MutableState<List<RelayRoomSummary>>,
    activeWebSocket: MutableState<WebSocket?>,
    statusMessage: MutableState<UiMessage?>,
    busy: Boolean,
    save: () -> Unit,
    connect: () -> Unit,
    switchScope: (String, String?) -> Unit,
    selectAgent: (String?) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Holds the typed pair code only; it is not cleared after a successful pairing.
    val pairCode = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }

    // The order matters: the URL and pair token must be in place before switchScope and connect
    // read them. A blank baseDeviceId becomes null, so switchScope gets no Base to target.
    val selectBase: (PairedBase) -> Unit = { base ->
        relayUrl.value = base.relayUrl
        relayPairToken.value = base.pairToken
        relayEnabled.value = true
        switchScope(base.roomId, base.baseDeviceId.ifBlank { null })
        connect()
    }
    // A parse failure from toPairingCode is caught and shown as PairingFailed, and pairedBases is
    // left unchanged.
    val applyPairingCode: (String) -> Unit = { text ->
        runCatching { text.toPairingCode() }
            .onSuccess { code ->
                pairedBases.value = upsertPairedBase(pairedBases.value, code)
                // Selects whatever upsertPairedBase leaves at the head of the list, which this
                // code takes to be the code just applied.
                selectBase(pairedBases.value.first())
                statusMessage.value = UiMessage.PairingApplied(code.baseName)
            }
            .onFailure { statusMessage.value = UiMessage.PairingFailed(it.shortMessage()) }
    }
    // The scan dialog opens only once CAMERA is granted; a denial just posts a status message.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning.value = true else statusMessage.value = UiMessage.CameraPermissionDenied
    }

    // Keyed on Unit, so a single loop runs for as long as the pane is composed and is cancelled
    // when it leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            if (relayEnabled.value) {
                // A failed fetch is dropped silently, and the previous summaries stay in use until
                // a later tick succeeds.
                runCatching { fetchRelayRoomSummaries(client, relayUrl.value, relayToken.value, pairedBases.value) }
                    .onSuccess { relayRoomSummaries.value = it }
            }
            // Runs on every tick even with the relay off, so online flags are recomputed from
            // current membership and presence whether or not summaries were fetched.
            pairedBases.value = mergePairedBaseOnlineStates(
                pairedBases.value, relayEnabled.value, relayRoom.value, relayMembers.value, relayRoomSummaries.value,
                relayDeviceId, relayPresenceReceived.value,
            )
            delay(RELAY_ROOM_SUMMARY_REFRESH_MS)
        }
    }

    // The scan dialog: the back camera's frames go to a QrAnalyzer until it reads a code or the
    // dialog is closed.
    if (scanning.value) {
        // Keyed on Unit inside the scanning check, so it is set up each time scanning turns true
        // and disposed when it turns false.
        DisposableEffect(Unit) {
            val mainExecutor = ContextCompat.getMainExecutor(context)
            val analysis = ImageAnalysis.Builder().build()
            // Analysis runs on the main executor, so the callback can write Compose state
            // directly. Clearing scanning here also disposes this effect.
            analysis.setAnalyzer(mainExecutor, QrAnalyzer { code ->
                scanning.value = false
                applyPairingCode(code)
            })
            val cameraProvider = ProcessCameraProvider.getInstance(context)
            // The provider future may not be ready yet, so binding waits for its listener. The
            // binding is tied to lifecycleOwner and stops with it.
            cameraProvider.addListener({
                cameraProvider.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
            }, mainExecutor)
            val dialog = AlertDialog.Builder(context)
                .setTitle(copy.scanQrTitle)
                .setMessage(copy.scanQrHint)
                .setNegativeButton(copy.close, null)
                .setOnDismissListener {
                    // Closing the dialog by button or back unbinds every use case from the
                    // provider, not only this analysis.
                    cameraProvider.get().unbindAll()
                    scanning.value = false
                }
                .show()
            // Used as the effect's dispose result, which runs when scanning goes false or the pane
            // leaves composition.
            DialogDisposable(dialog)
        }
    }

    // Shows the current room and whether this device holds admin rights in it.
    Text(copy.pairingReady(relayRoom.value, relayAdmin.value))
    OutlinedTextField(
        value = pairCode.value,
        onValueChange = { pairCode.value = it },
        label = { Text(copy.pairCode) },
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Applies the field's current text as it is; any parse error appears as a status message.
        Button(onClick = { applyPairingCode(pairCode.value) }) { Text(copy.pairAsAdmin) }
        Button(onClick = { cameraPermission.launch(Manifest.permission.CAMERA) }) { Text(copy.scanQr) }
    }
    val bases = pairedBases.value
    if (bases.isNotEmpty()) {
        Text(copy.pairedBases)
        // The height cap keeps this nested list bounded inside the scrolling parent.
        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by roomId, so two paired bases sharing a room would share one key.
            items(
                bases.size,
                DeviceBusPanelKey({ it.roomId }, bases),
                DeviceBusPanelContentType(DeviceBusPanelNoContentType, bases),
            ) { index ->
                DeviceBusPanelItemContent(
                    bases, relayRoom.value, LocalGrabAiColors.current, selectBase, copy,
                    relayMembers.value.filter { it.isAgent }, { base ->
                        pairedBases.value = pairedBases.value.filterNot { it.roomId == base.roomId }
                        // Removal filters by roomId and is saved straight away, so it survives a
                        // restart.
                        save()
                    },
                    selectedAgentId.value.orEmpty(), selectAgent,
                )(this, index)
            }
        }
    }
    if (relayEnabled.value) {
        Text(copy.onlineMembers)
        val members = relayMembers.value
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty list shows a single placeholder chip; the items call below then adds none.
            if (members.isEmpty()) item(content = ComposableSingletonsUiComponents.emptyMemberChipItem)
            items(
                members.size,
                OnlineMembersItemKey({ (it as RelayMember).deviceId }, members),
                OnlineMembersItemContentType(OnlineMembersItemNoContentType, members),
            ) { index ->
                OnlineMemberItem(
                    members, copy, selectedAgentId.value, relayDeviceId, relayAdmin.value, busy, selectAgent,
                ) { member ->
                    if (!relayAdmin.value) {
                        statusMessage.value = UiMessage.AdminPermissionRequired
                    } else {
                        // The removal runs off composition in the pane's scope, so it is cancelled
                        // if the pane leaves composition.
                        scope.launch {
                            runCatching {
                                // It goes through baseUrl, plus the relay socket and response map
                                // when the relay is on. Success names the member by deviceName, or
                                // by deviceId when the name is blank.
                                removeRelayMember(
                                    client, baseUrl.value, member.deviceId, relayEnabled.value, relayResponses,
                                    activeWebSocket.value, selectedAgentId.value,
                                )
                            }
                                .onSuccess { statusMessage.value = UiMessage.Removed(member.deviceName.ifBlank { member.deviceId }) }
                                .onFailure { statusMessage.value = UiMessage.RemoveFailed(it.shortMessage()) }
                        }
                    }
                }.run { invoke(index) }
            }
        }
        // A room with no paired computer card lists its online Bases here to choose from.
        if (bases.none { it.roomId == relayRoom.value }) {
            // Only online agents are offered, because a target must be reachable right away.
            members.filter { it.isAgent && it.online }.forEach { agent ->
                AgentTargetRow(copy, agent, agent.deviceId == selectedAgentId.value, RelayPresenceSelectAgentClick(selectAgent, agent))
            }
        }
    }
}
