/*
 * Draws the components pane from state the caller owns and writes the user's choices back into the
 * same holders, leaving every fetch to reloadComponents. The tab scope string picks one of two
 * branches. "remote" shows the remote catalog or search results and one remote component's
 * versions. Any other value shows the installed list and one component's manifest, lifecycle
 * buttons, permissions, credentials and audit. Every button goes through one of four local
 * helpers, and each of those funnels into runAction, so all actions report their progress and
 * outcome through componentStatusMessage in the same way. componentToolActionCounts decides which
 * groups of actions appear at all.
 */
package com.obtabex.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * The components pane: scope Catalog / Registry / Remote (each tap loads it through
 * reloadComponents, the remote one with remoteSearchQuery as its search), the list, and the
 * selected component's detail: its status and manifest, the lifecycle actions, permissions and
 * credentials with Grant / Deny, and the Base audit; or a remote component's detail with its
 * versions to download or install. Actions show in componentStatusMessage.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ComponentsPane(
    copy: UiCopy,
    scope: CoroutineScope,
    client: OkHttpClient,
    relayResponses: ConcurrentHashMap<String, String>,
    baseUrl: MutableState<String>,
    relayEnabled: MutableState<Boolean>,
    activeWebSocket: MutableState<WebSocket?>,
    selectedAgentId: MutableState<String?>,
    panelUiContext: JSONObject,
    components: MutableState<List<ComponentRecord>>,
    remoteComponents: MutableState<List<RemoteComponentRecord>>,
    componentDetail: MutableState<ComponentRecord?>,
    remoteComponentDetail: MutableState<RemoteComponentRecord?>,
    remoteComponentVersions: MutableState<List<String>>,
    componentManifest: MutableState<JSONObject?>,
    componentPermissions: MutableState<ComponentPermissionsView?>,
    componentCredentials: MutableState<ComponentCredentialsView?>,
    componentAudit: MutableState<ComponentAuditQuery?>,
    componentAuditError: MutableState<String?>,
    selectedComponentId: MutableState<String?>,
    selectedRemoteComponentId: MutableState<String?>,
    componentBusy: MutableState<Boolean>,
    componentScope: MutableState<String>,
    remoteSearchQuery: MutableState<String>,
    componentStatusMessage: MutableState<UiMessage?>,
    reloadComponents: () -> Unit,
) {
    // Only the exact string "remote" selects the remote branch. "catalog", "registry" and any
    // other value all take the installed branch.
    val remote = componentScope.value == "remote"

    // One call to the Base: shown as running, then its result or the failure. Lifecycle and
    // remote actions reload the list and detail; a decision's reply is the new view itself, and
    // the Base's component.permission.changed frame reloads the rest.
    fun runAction(label: String, id: String, reload: Boolean, call: suspend () -> UiMessage) {
        // The running message is set before the coroutine starts, so it shows at once. The result
        // later overwrites it. A second action started before the first ends replaces its message,
        // and whichever call finishes last decides the final text.
        componentStatusMessage.value = UiMessage.ComponentActionRunning(label, id)
        scope.launch {
            // Any exception thrown by call becomes ComponentActionFailed with the same label and
            // the exception's short message. reloadComponents runs only after a success, so a
            // failed action leaves the list and detail as they were.
            runCatching { call() }
                .onSuccess {
                    componentStatusMessage.value = it
                    if (reload) reloadComponents()
                }
                .onFailure { componentStatusMessage.value = UiMessage.ComponentActionFailed(label, it.shortMessage()) }
        }
    }

    fun lifecycle(label: String, operation: ComponentLifecycleOperation, uninstallMode: String = "") {
        // With no component detail loaded, the button does nothing and shows no message. The id is
        // read here, before launch, so the call keeps its target even if the selection changes
        // while it runs.
        val id = componentDetail.value?.componentId ?: return
        runAction(label, id, reload = true) {
            runComponentLifecycleOperation(
                client, baseUrl.value, id, operation, relayEnabled.value, relayResponses, activeWebSocket.value,
                selectedAgentId.value, uninstallMode, panelUiContext,
            )
            // After a successful Delete, the selection is cleared before runAction reloads.
            // loadComponents loads a detail only while selectedComponentId is set, so the deleted
            // id is not fetched again.
            if (operation == ComponentLifecycleOperation.Delete) {
                selectedComponentId.value = null
                componentDetail.value = null
            }
            UiMessage.ComponentActionDone(label, id)
        }
    }

    fun remoteAction(label: String, operation: RemoteComponentOperation, version: String) {
        val id = remoteComponentDetail.value?.componentId ?: return
        runAction(label, id, reload = true) {
            val result = runRemoteComponentAction(
                client, baseUrl.value, id, operation, version, relayEnabled.value, relayResponses,
                activeWebSocket.value, selectedAgentId.value.orEmpty(), panelUiContext,
            )
            // A blank componentId or version in the reply falls back to the requested one. For
            // example, a reply with version "" for a tap on "2.1" still reports "2.1".
            UiMessage.RemoteComponentActionDone(label, result.componentId.ifBlank { id }, result.version.ifBlank { version })
        }
    }

    fun decidePermission(label: String, permission: String, decision: String) {
        val id = componentDetail.value?.componentId ?: return
        // The permission name, not the component id, is the id passed to runAction, so the
        // running, done and failed messages name the permission. reload is false because the
        // call's return value replaces componentPermissions directly.
        runAction(label, permission, reload = false) {
            componentPermissions.value = decideComponentPermission(
                client, baseUrl.value, id, permission, decision, relayEnabled.value, relayResponses,
                activeWebSocket.value, selectedAgentId.value, panelUiContext,
            )
            UiMessage.ComponentActionDone(label, permission)
        }
    }

    fun decideCredential(label: String, credentialRef: String, decision: String) {
        val id = componentDetail.value?.componentId ?: return
        // Works like decidePermission. The returned view replaces componentCredentials, and the
        // status messages name the credential reference rather than the component.
        runAction(label, credentialRef, reload = false) {
            componentCredentials.value = decideComponentCredential(
                client, baseUrl.value, id, credentialRef, decision, relayEnabled.value, relayResponses,
                activeWebSocket.value, selectedAgentId.value, panelUiContext,
            )
            UiMessage.ComponentActionDone(label, credentialRef)
        }
    }

    Text(copy.components)
    // Tapping a scope stores it and then reloads. loadComponents reads componentScope inside its
    // coroutine, so the new scope is the one that gets fetched.
    choices(listOf("catalog" to copy.catalog, "registry" to copy.registry, "remote" to copy.remote), componentScope.value) {
        componentScope.value = it
        reloadComponents()
    }
    // componentBusy is true while loadComponents is fetching.
    if (componentBusy.value) Text(copy.loading)
    // Builds one line from the scope, the search text and the rendered action message. A blank
    // result hides the line.
    val status = componentToolStatus(
        copy, componentScope.value, remoteSearchQuery.value, componentStatusMessage.value?.render(copy).orEmpty(),
    )
    if (status.isNotBlank()) Text(status)

    if (remote) {
        // Typing only updates remoteSearchQuery. The search runs when the keyboard's Search action
        // calls reloadComponents, and loadComponents uses the catalog instead while the query is
        // blank.
        OutlinedTextField(
            value = remoteSearchQuery.value,
            onValueChange = { remoteSearchQuery.value = it },
            label = { Text(copy.remoteSearch) },
            placeholder = { Text(copy.remoteSearchHint) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { reloadComponents() }),
            modifier = Modifier.fillMaxWidth(),
        )
        if (remoteComponents.value.isEmpty()) Text(copy.noRemoteComponents)
        remoteComponents.value.forEach { item ->
            Text(
                text = listOf(item.displayName, item.latestVersion, item.summary).filter { it.isNotBlank() }.joinToString(" · "),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Selecting only records the id. The detail and versions arrive when the
                        // reload runs loadRemoteComponentDetail for it.
                        selectedRemoteComponentId.value = item.componentId
                        reloadComponents()
                    }
                    .padding(vertical = 4.dp),
            )
        }
    } else {
        val items = components.value
        if (items.isEmpty()) Text(copy.noComponents)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by componentId through the key lambda, so a row keeps its identity
            // when the list is reloaded in a new order.
            items(
                items.size,
                ComponentsPaneItemKey({ it.componentId }, items),
                ComponentsPaneContentType(ComponentsPaneNoContentType, items),
            ) { index ->
                ComponentsPaneItemContent(items, copy, selectedComponentId.value) { id ->
                    selectedComponentId.value = id
                    reloadComponents()
                }(this, index)
            }
        }
    }

    // Both kinds of detail stay in state but are masked by scope. In remote scope the installed
    // detail, permissions, credentials and audit count as null; outside remote scope the remote
    // detail does. The action counts therefore cover only what this scope shows.
    val detail = componentDetail.value.takeUnless { remote }
    val remoteDetail = remoteComponentDetail.value.takeIf { remote }
    val permissions = componentPermissions.value.takeUnless { remote }
    val credentials = componentCredentials.value.takeUnless { remote }
    val audit = componentAudit.value.takeUnless { remote }
    val counts = componentToolActionCounts(detail, remoteDetail, permissions, credentials, audit)
    val selectedSummary = componentToolSelectedSummary(copy, componentScope.value, detail, remoteDetail)
    if (selectedSummary.isNotBlank()) Text("${copy.componentDetail}: $selectedSummary · ${copy.actions}: ${counts.totalActions}")

    // The remote block needs both a loaded remote detail and at least one remote action counted
    // for it.
    if (remoteDetail != null && counts.remoteActions > 0) {
        Text(
            listOf(
                "${copy.publisher}: ${remoteDetail.publisher}",
                "${copy.compatibility}: ${remoteDetail.hostCompatibility}",
                "${copy.signature}: ${remoteDetail.signatureStatus}",
                "${copy.trust}: ${remoteDetail.trustDecision}",
                "${copy.permissions}: ${remoteDetail.permissionCount}",
            ).joinToString(" · ")
        )
        // Only the first 12 characters of the hash are shown. take returns shorter strings whole.
        Text("${copy.artifact}: ${remoteDetail.artifactSha256.take(12)} · ${remoteDetail.artifactSizeBytes} B")
        if (remoteDetail.changelog.isNotBlank()) Text("${copy.changelog}: ${remoteDetail.changelog}")
        // Each version gets its own Download and Install buttons, and that version string is sent
        // with the action.
        remoteComponentVersions.value.forEach { version ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { remoteAction(copy.download, RemoteComponentOperation.Download, version) }) {
                    Text("${copy.download} $version")
                }
                Button(onClick = { remoteAction(copy.install, RemoteComponentOperation.Install, version) }) {
                    Text("${copy.install} $version")
                }
            }
        }
    }

    // Returning here ends the pane early. Nothing below it (manifest, lifecycle and uninstall
    // buttons, permissions, credentials, audit) renders without an installed detail that has
    // lifecycle actions.
    if (detail == null || counts.lifecycleActions == 0) return
    Text(
        "${copy.manifest}: " + listOf(detail.manifestSummary, detail.manifestPublisher, detail.manifestVersion)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    )
    // Panels come from the cached manifest JSON. An entry that is not an object, or that has no
    // displayName, adds an empty name to the comma list.
    val panels = componentManifest.value?.optJSONArray("panels")
    if (panels != null && panels.length() > 0) {
        Text("${copy.panels}: " + (0 until panels.length()).joinToString(", ") { panels.optJSONObject(it)?.optString("displayName").orEmpty() })
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // All six lifecycle buttons use the default uninstallMode of "". Only the uninstall row
        // below passes a mode.
        listOf(
            copy.install to ComponentLifecycleOperation.Install,
            copy.load to ComponentLifecycleOperation.Load,
            copy.unload to ComponentLifecycleOperation.Unload,
            copy.update to ComponentLifecycleOperation.Update,
            copy.rollback to ComponentLifecycleOperation.Rollback,
            copy.deleteComponent to ComponentLifecycleOperation.Delete,
        ).forEach { (label, operation) ->
            Button(onClick = { lifecycle(label, operation) }) { Text(label) }
        }
    }
    Text(copy.uninstall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each mode string is sent as uninstallMode. All three buttons use copy.uninstall as the
        // status label, so their messages differ only by outcome.
        listOf(
            copy.disableOnly to "disable_only",
            copy.removePackageKeepData to "remove_package_keep_data",
            copy.removePackageAndData to "remove_package_and_data",
        ).forEach { (label, mode) ->
            Button(onClick = { lifecycle(copy.uninstall, ComponentLifecycleOperation.Uninstall, mode) }) { Text(label) }
        }
    }

    Text("${copy.permissions}: ${componentPermissionsSectionSummary(permissions)}")
    // isNullOrEmpty covers both a missing permissions view and a view with no items.
    if (permissions?.items.isNullOrEmpty()) Text(copy.noDeclaredPermissions)
    permissions?.items.orEmpty().forEach { item ->
        Text(
            listOf(
                item.displayName,
                item.riskLevel,
                item.authorization,
                "${copy.recentUsage}: ${item.recentUsageCount}",
                item.deniedReason.takeIf { it.isNotBlank() }?.let { "${copy.deniedReason}: $it" }.orEmpty(),
            ).filter { it.isNotBlank() }.joinToString(" · ")
        )
        // Grant and Deny appear only when the counts allow permission decisions. They send the
        // literal decisions "grant" and "deny" for item.permission.
        if (counts.permissionDecisionActions > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { decidePermission(copy.grant, item.permission, "grant") }) { Text("${copy.grant} ${item.displayName}") }
                Button(onClick = { decidePermission(copy.deny, item.permission, "deny") }) { Text("${copy.deny} ${item.displayName}") }
            }
        }
    }

    Text("${copy.credentials}: ${componentCredentialsSectionSummary(credentials)}")
    if (credentials?.declarations.isNullOrEmpty()) Text(copy.noCredentialDeclarations)
    credentials?.declarations.orEmpty().forEach { declaration ->
        Text("${copy.credentialKind}: ${declaration.kind} · ${declaration.displayName}")
        if (counts.credentialDecisionActions > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The declaration's kind is what is sent as the credential reference and named in
                // the status messages.
                Button(onClick = { decideCredential(copy.grant, declaration.kind, "grant") }) { Text("${copy.grant} ${declaration.displayName}") }
                Button(onClick = { decideCredential(copy.deny, declaration.kind, "deny") }) { Text("${copy.deny} ${declaration.displayName}") }
            }
        }
    }
    // Delegations are listed read-only, with no decision buttons.
    credentials?.delegations.orEmpty().forEach { Text("${it.credentialRef}: ${it.authorization}") }

    val auditError = componentAuditError.value
    // An audit error replaces the whole audit section, and the early return skips its summary and
    // events.
    if (auditError != null) {
        Text("${copy.auditUnavailable}: $auditError")
        return
    }
    Text("${copy.baseAudit}: ${componentAuditSectionSummary(audit)}")
    if (audit?.events.isNullOrEmpty()) Text(copy.noAuditEvents)
    // Each event row joins only its non-blank fields, so an event without a credentialRef simply
    // has one part fewer.
    audit?.events.orEmpty().forEach { event ->
        Text(
            listOf(event.timestamp, event.operation, event.permission, event.credentialRef, event.decision)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        )
    }
}
