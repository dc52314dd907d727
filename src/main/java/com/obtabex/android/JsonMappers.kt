/*
 * Maps org.json objects and arrays into the app's session, workspace file, component, permission,
 * credential, audit, relay room and download records. Blank or absent values are replaced by
 * fallback keys or defaults. When a required field is missing, the mappers return a placeholder
 * record marked "Unavailable" instead of throwing. Each array helper skips entries that are not
 * objects and hands every remaining element to the matching single-object mapper, so results can
 * be shorter than their input. There is no shared state. requireSuccessful reads the HTTP response
 * body only when the call failed.
 */
package com.obtabex.android

import java.util.Locale
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay agent id and name are used only when the JSON has neither a base nor an agent value
 * for that field, so a caller that passes nothing gets empty strings in that case.
 */
fun JSONObject.toSessionRecord(
    relayAgentId: String = "",
    relayAgentName: String = ""
): SessionRecord {
    // The names of missing required fields drive both the unavailable flag and the text of the
    // placeholder message.
    val missingRequired = missingRequiredStringFields(this, "id", "status")
    val unavailable = missingRequired.isNotEmpty()
    // Trimming makes an id of only spaces count as blank, so such a record gets the id from
    // unavailableRecordId instead of a whitespace key.
    val id = optString("id").trim().ifBlank { unavailableRecordId("session", this) }
    // The message is built on every call but only reaches the record, through windowTitle, when
    // the record is unavailable.
    val unavailableMessage = unavailableBaseResponseMessage("Session", missingRequired)
    // When the record is unavailable, only name, status, windowTitle and the online default are
    // replaced; every other field still copies whatever the JSON holds. For example, {"id":"a"}
    // with no status gives status "UNAVAILABLE" and a windowTitle message built from the list
    // ["status"].
    return SessionRecord(
        id = id,
        name = if (unavailable) "Unavailable session" else optString("name").ifBlank { id.shortId() },
        workspaceId = optString("workspaceId"),
        workspacePath = optString("workspacePath"),
        cli = optString("cli"),
        outputMode = normalizeOutputMode(optString("outputMode", "result_only")),
        status = if (unavailable) "UNAVAILABLE" else optString("status", "UNKNOWN"),
        agentId = optString("baseId").ifBlank { optString("agentId").ifBlank { relayAgentId } },
        agentName = optString("baseName").ifBlank { optString("agentName").ifBlank { relayAgentName } },
        windowTitle = if (unavailable) unavailableMessage else optString("windowTitle"),
        transcriptPath = optString("transcriptPath"),
        createdAt = optString("createdAt"),
        retainedWorkspace = optBoolean("retainedWorkspace", false),
        restartIntervalMinutes = optInt("restartIntervalMinutes", 0),
        baseOnline = optBoolean("baseOnline", true),
        sessionAgentOnline = optBoolean(
            "sessionAgentOnline",
            if (unavailable) {
                // This is only the fallback for optBoolean, so an explicit sessionAgentOnline in
                // the JSON still wins even for an unavailable record.
                false
            } else {
                // Without an explicit flag, being online is inferred from status, ignoring case:
                // "running" gives true, while "STOPPED" or the default "UNKNOWN" gives false.
                optString("status", "UNKNOWN").uppercase(Locale.ROOT) in setOf(
                    "RUNNING",
                    "STARTING",
                    "NOT_READY",
                    "SESSION_READY"
                )
            }
        ),
        staleReason = optString("staleReason")
    )
}

/**
 * The JSONArray constructor throws JSONException when the string is not a JSON array, so this
 * overload can fail where the nullable one below cannot.
 */
fun String.toWorkspaceFiles(): List<WorkspaceFile> =
    JSONArray(this).toWorkspaceFiles()

/**
 * A null array gives an empty list, and elements that are not objects are dropped rather than
 * turned into placeholders.
 */
fun JSONArray?.toWorkspaceFiles(): List<WorkspaceFile> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.toWorkspaceFile()?.let(::add)
        }
    }
}

/**
 * The name shown prefers originalName, then storedName. A file lacking both is reported as missing
 * "originalName".
 */
fun JSONObject.toWorkspaceFile(): WorkspaceFile {
    val originalName = optString("originalName")
    val displayName = originalName.ifBlank { optString("storedName") }
    val missingRequired = missingRequiredStringFields(this, "fileId")
    // distinct keeps each missing field name once in the combined list.
    val missingFields = (
        missingRequired +
            (if (displayName.isBlank()) listOf("originalName") else emptyList())
        ).distinct()
    // Being unavailable only swaps the display name; fileId still gets a generated id when blank,
    // and scope falls back to "session".
    val unavailable = missingFields.isNotEmpty()
    return WorkspaceFile(
        fileId = optString("fileId").ifBlank { unavailableRecordId("file", this) },
        sessionId = optString("sessionId"),
        scope = optString("scope").ifBlank { "session" },
        originalName = if (unavailable) "Unavailable file" else displayName,
        relativePath = optString("relativePath"),
        directory = optBoolean("directory", false),
        size = optLong("size", 0L),
        sha256 = optString("sha256")
    )
}

/**
 * Accepts both flat component status objects and objects that only carry a nested manifest,
 * reading lifecycle hints from the top level, the base block or client.windows.
 */
fun JSONObject.toComponentRecord(): ComponentRecord {
    val manifest = optJSONObject("manifest") ?: JSONObject()
    val base = optJSONObject("base") ?: JSONObject()
    val client = optJSONObject("client") ?: JSONObject()
    val clientWindows = client.optJSONObject("windows") ?: JSONObject()
    // The first non-blank value in the order lifecycleState, status, state, base, client.windows
    // is used.
    val rawLifecycle = optString("lifecycleState")
        .ifBlank { optString("status") }
        .ifBlank { optString("state") }
        .ifBlank { base.optString("lifecycleState") }
        .ifBlank { clientWindows.optString("lifecycleState") }
    // With no textual state, a loaded key decides the state; a loaded value that is not a boolean
    // falls back to false and so gives "UNLOADED".
    val lifecycleState = rawLifecycle.ifBlank {
        if (has("loaded")) {
            if (optBoolean("loaded", false)) "LOADED" else "UNLOADED"
        } else {
            ""
        }
    }
    // The presence of any of these keys marks the object as a status record, for which a missing
    // lifecycle is treated as an error rather than implied.
    val hasLifecycleField = has("componentId") ||
        has("installed") ||
        has("loaded") ||
        has("source") ||
        has("packageSource") ||
        has("status") ||
        has("state") ||
        has("lifecycleState") ||
        has("base") ||
        has("client")
    // Only an object with none of those keys but with a manifest componentId is taken as not
    // loaded. {"manifest":{"componentId":"x"}} becomes "UNLOADED", while {"componentId":"x"} has a
    // lifecycle key but no state and so ends up unavailable.
    val normalizedLifecycle = lifecycleState.ifBlank {
        when {
            hasLifecycleField -> ""
            manifest.optString("componentId").isNotBlank() -> "UNLOADED"
            else -> ""
        }
    }
    val componentId = optString("componentId").ifBlank {
        manifest.optString("componentId")
    }
    val missingFields = buildList {
        if (componentId.isBlank()) {
            add("componentId")
        }
        // This check can only add lifecycleState when a lifecycle key exists, matching the rule
        // applied just above.
        if (hasLifecycleField && normalizedLifecycle.isBlank()) {
            add("lifecycleState")
        }
    }
    val unavailable = missingFields.isNotEmpty()
    // The placeholder id keeps the record addressable in lists even when the component id is
    // missing.
    val safeComponentId = componentId.ifBlank { unavailableRecordId("component", this) }
    return ComponentRecord(
        componentId = safeComponentId,
        displayName = if (unavailable) {
            "Unavailable component"
        } else {
            // displayName falls back to the manifest and then to the id, so it is never blank for
            // a record that is available.
            optString("displayName")
                .ifBlank { manifest.optString("displayName") }
                .ifBlank { safeComponentId }
        },
        version = optString("version").ifBlank { manifest.optString("version") },
        source = optString("source")
            .ifBlank { optString("packageSource") }
            .ifBlank { optJSONObject("versionPin")?.optString("source").orEmpty() },
        lifecycleState = if (unavailable) "UNAVAILABLE" else normalizedLifecycle,
        installed = if (unavailable) {
            // An unavailable record forces installed, loaded and missing to false, whatever the
            // JSON says.
            false
        } else {
            // installed defaults to true for a "LOADED" or "UNLOADED" state, but an explicit
            // installed value in the JSON wins.
            optBoolean(
                "installed",
                normalizedLifecycle.equals("LOADED", ignoreCase = true) ||
                    normalizedLifecycle.equals("UNLOADED", ignoreCase = true)
            )
        },
        loaded = if (unavailable) false else optBoolean("loaded", normalizedLifecycle.equals("LOADED", ignoreCase = true)),
        missing = if (unavailable) {
            false
        } else {
            // A component counts as missing if either the boolean flag is set or syncState equals
            // "missing" in any case.
            optBoolean("missing", false) ||
                optString("syncState").equals("missing", ignoreCase = true)
        },
        updateAvailable = optBoolean("updateAvailable", false),
        permissions = optJSONObject("permissions").toComponentPermissionSummary(),
        manifestSchema = manifest.optString("schema"),
        manifestPublisher = manifest.publisherDisplay(),
        manifestSummary = manifest.optString("summary")
            .ifBlank { manifest.optString("description") }
            .ifBlank { optString("summary") },
        manifestVersion = manifest.optString("version")
    )
}

/**
 * A null permissions block yields an undeclared summary with no items and no risk levels.
 */
fun JSONObject?.toComponentPermissionSummary(): ComponentPermissionSummary {
    if (this == null) {
        return ComponentPermissionSummary(
            declared = false,
            authorization = "",
            defaultDecision = "",
            itemCount = 0,
            riskLevels = emptyMap()
        )
    }
    // The items array feeds both the declared default and the item count, so an empty array means
    // not declared unless declared is given explicitly.
    val items = optJSONArray("items")
    return ComponentPermissionSummary(
        declared = optBoolean("declared", items != null && items.length() > 0),
        authorization = optString("authorization"),
        defaultDecision = optString("defaultDecision"),
        itemCount = when {
            // When the items array is present, the count is its length, including entries that are
            // not objects.
            items != null -> items.length()
            else -> optInt("declared", 0)
        },
        riskLevels = optJSONObject("riskLevels").toStringIntMap()
    )
}

/**
 * Every key is kept, and any value that optInt cannot read as a number becomes 0. buildMap keeps
 * the order in which keys() returns them.
 */
fun JSONObject?.toStringIntMap(): Map<String, Int> {
    if (this == null) {
        return emptyMap()
    }
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            put(key, optInt(key, 0))
        }
    }
}

/**
 * Blank authorization and default decision become "not_granted" and "deny". recentUsageCount only
 * counts entries and does not look at them.
 */
fun JSONObject.toComponentPermissionsView(): ComponentPermissionsView {
    val items = optJSONArray("items")
    return ComponentPermissionsView(
        componentId = optString("componentId"),
        schema = optString("schema"),
        declared = optBoolean("declared", items != null && items.length() > 0),
        authorization = optString("authorization").ifBlank { "not_granted" },
        defaultDecision = optString("defaultDecision").ifBlank { "deny" },
        items = items.toComponentPermissionItems(),
        riskLevels = optJSONObject("riskLevels").toStringIntMap(),
        authorizationSummary = optJSONObject("authorizationSummary").toStringIntMap(),
        recentUsageCount = optJSONArray("recentUsage")?.length() ?: 0
    )
}

/**
 * Blank values in each item fall back to defaults: the permission name for displayName, "medium"
 * for risk, "manifest" for source and "not_granted" for authorization.
 */
fun JSONArray?.toComponentPermissionItems(): List<ComponentPermissionItem> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val recentUsage = item.optJSONArray("recentUsage")
            add(
                ComponentPermissionItem(
                    permission = item.optString("permission"),
                    displayName = item.optString("displayName").ifBlank {
                        item.optString("permission")
                    },
                    description = item.optString("description"),
                    riskLevel = item.optString("riskLevel").ifBlank { "medium" },
                    source = item.optString("source").ifBlank { "manifest" },
                    authorization = item.optString("authorization").ifBlank { "not_granted" },
                    recentUsageCount = recentUsage?.length() ?: 0,
                    lastUsedAt = item.optString("lastUsedAt").ifBlank {
                        // Without lastUsedAt, the timestamp of the first recentUsage entry is used
                        // as it stands, without checking whether it is the newest.
                        recentUsage?.optJSONObject(0)?.optString("timestamp").orEmpty()
                    },
                    deniedReason = item.optString("deniedReason")
                        .ifBlank { item.optString("reason") }
                        .ifBlank { item.optString("lastDeniedReason") }
                )
            )
        }
    }
}

/**
 * Uses the same "not_granted" and "deny" defaults as the permissions view, with the declarations
 * array deciding the declared default.
 */
fun JSONObject.toComponentCredentialsView(): ComponentCredentialsView {
    val declarations = optJSONArray("declarations")
    return ComponentCredentialsView(
        componentId = optString("componentId"),
        schema = optString("schema"),
        declared = optBoolean("declared", declarations != null && declarations.length() > 0),
        authorization = optString("authorization").ifBlank { "not_granted" },
        defaultDecision = optString("defaultDecision").ifBlank { "deny" },
        declarations = declarations.toComponentCredentialDeclarations(),
        delegations = optJSONArray("delegations").toComponentCredentialDelegations(),
        authorizationSummary = optJSONObject("authorizationSummary").toStringIntMap(),
        recentUsageCount = optJSONArray("recentUsage")?.length() ?: 0
    )
}

/**
 * displayName falls back to kind, and source defaults to "manifest".
 */
fun JSONArray?.toComponentCredentialDeclarations(): List<ComponentCredentialDeclaration> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                ComponentCredentialDeclaration(
                    kind = item.optString("kind"),
                    displayName = item.optString("displayName").ifBlank { item.optString("kind") },
                    description = item.optString("description"),
                    source = item.optString("source").ifBlank { "manifest" }
                )
            )
        }
    }
}

/**
 * recentUsageCount is the length of each delegation's recentUsage array, or 0 when it is absent.
 */
fun JSONArray?.toComponentCredentialDelegations(): List<ComponentCredentialDelegation> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val recentUsage = item.optJSONArray("recentUsage")
            add(
                ComponentCredentialDelegation(
                    credentialRef = item.optString("credentialRef"),
                    kind = item.optString("kind"),
                    authorization = item.optString("authorization").ifBlank { "not_granted" },
                    reason = item.optString("reason"),
                    updatedAt = item.optString("updatedAt"),
                    recentUsageCount = recentUsage?.length() ?: 0
                )
            )
        }
    }
}

/**
 * Events are parsed first so their count can serve as the default for limit, total, returned and
 * nextOffset. With offset 20, five events and no nextOffset, nextOffset becomes 25.
 */
fun JSONObject.toComponentAuditQuery(componentIdFallback: String = ""): ComponentAuditQuery {
    // events.size counts only the object entries that survived parsing, not the raw array length.
    val events = optJSONArray("events").toComponentAuditEvents(componentIdFallback)
    return ComponentAuditQuery(
        componentId = optString("componentId").ifBlank { componentIdFallback },
        schema = optString("schema"),
        limit = optInt("limit", events.size),
        offset = optInt("offset", 0),
        total = optInt("total", events.size),
        returned = optInt("returned", events.size),
        nextOffset = optInt("nextOffset", optInt("offset", 0) + events.size),
        events = events
    )
}

/**
 * The fallback id is passed to every event, so events without their own componentId inherit the
 * queried one.
 */
fun JSONArray?.toComponentAuditEvents(componentIdFallback: String = ""): List<ComponentAuditEvent> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(item.toComponentAuditEvent(componentIdFallback))
        }
    }
}

/**
 * Every field except componentId is copied as it stands, with "" for absent strings and 0 for a
 * missing status.
 */
fun JSONObject.toComponentAuditEvent(componentIdFallback: String = ""): ComponentAuditEvent {
    return ComponentAuditEvent(
        schema = optString("schema"),
        source = optString("source"),
        sourceSchema = optString("sourceSchema"),
        eventId = optString("eventId"),
        timestamp = optString("timestamp"),
        recordedAt = optString("recordedAt"),
        correlationId = optString("correlationId"),
        decision = optString("decision"),
        status = optInt("status", 0),
        operation = optString("operation"),
        permission = optString("permission"),
        componentId = optString("componentId").ifBlank { componentIdFallback },
        panelId = optString("panelId"),
        actorRole = optString("actorRole"),
        actorType = optString("actorType"),
        actorId = optString("actorId"),
        actorName = optString("actorName"),
        sourceDeviceId = optString("sourceDeviceId"),
        path = optString("path"),
        credentialRef = optString("credentialRef")
    )
}

/**
 * A publisher may be an object or a plain value. An object yields displayName, then name, then id;
 * any other value yields its string form; an absent key yields "".
 */
fun JSONObject.publisherDisplay(): String {
    val value = opt("publisher") ?: return ""
    return when (value) {
        is JSONObject -> value.optString("displayName")
            .ifBlank { value.optString("name") }
            .ifBlank { value.optString("id") }
        else -> value.toString()
    }
}

/**
 * Entries that are not objects are skipped; each remaining entry goes through toComponentRecord,
 * so it may come out as an unavailable placeholder.
 */
fun JSONArray?.toComponentRecords(): List<ComponentRecord> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(item.toComponentRecord())
        }
    }
}

/**
 * Reads catalog entries whose data may sit either at the top level or in nested artifact, trust,
 * hostCompatibility and permissions blocks.
 */
fun JSONObject.toRemoteComponentRecord(): RemoteComponentRecord {
    val artifact = optJSONObject("artifact") ?: JSONObject()
    val trust = optJSONObject("trust") ?: JSONObject()
    val hostCompatibility = optJSONObject("hostCompatibility") ?: JSONObject()
    val permissions = optJSONObject("permissions")
    // If a permissions object has no items array, the top-level permissions array is tried next,
    // and the count falls back to permissions.declared.
    val permissionItems = permissions?.optJSONArray("items") ?: optJSONArray("permissions")
    val componentId = optString("componentId")
    // The last fallback takes the first usable entry of versions, which may be a plain string or
    // an object holding a version.
    val latestVersion = optString("latestVersion").ifBlank { optString("version") }
        .ifBlank { optJSONArray("versions").toStringList().firstOrNull().orEmpty() }
    val missingFields = buildList {
        if (componentId.isBlank()) {
            add("componentId")
        }
        if (latestVersion.isBlank()) {
            add("latestVersion")
        }
    }
    // Since a blank componentId always makes the record unavailable, the displayName fallback to
    // the raw componentId is only reached when that id is non-blank.
    val unavailable = missingFields.isNotEmpty()
    val safeComponentId = componentId.ifBlank { unavailableRecordId("remote-component", this) }
    // hostCompatibility becomes "unavailable" only for an unavailable record that also has no
    // status, code or plain hostCompatibility value.
    return RemoteComponentRecord(
        componentId = safeComponentId,
        displayName = if (unavailable) "Unavailable remote component" else optString("displayName").ifBlank { componentId },
        summary = optString("summary").ifBlank { optString("description") },
        publisher = publisherDisplay(),
        latestVersion = latestVersion,
        versions = optJSONArray("versions").toStringList(),
        hostCompatibility = hostCompatibility.optString("status")
            .ifBlank { hostCompatibility.optString("code") }
            .ifBlank { optString("hostCompatibility") }
            .ifBlank { if (unavailable) "unavailable" else "" },
        permissionCount = permissionItems?.length() ?: permissions?.optInt("declared", 0) ?: 0,
        permissionRiskLevels = permissions?.optJSONObject("riskLevels").toStringIntMap(),
        signatureStatus = optString("signatureStatus").ifBlank { trust.optString("signatureStatus") },
        trustDecision = optString("trustDecision").ifBlank { trust.optString("decision") }.ifBlank { trust.optString("severity") },
        trustPolicy = trust.optString("policy"),
        changelog = optString("changelog"),
        artifactSha256 = artifact.optString("archiveSha256"),
        artifactSizeBytes = artifact.optLong("archiveSizeBytes", 0L),
        artifactContentType = artifact.optString("archiveContentType")
    )
}

fun JSONArray?.toRemoteComponentRecords(): List<RemoteComponentRecord> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(item.toRemoteComponentRecord())
        }
    }
}

/**
 * The first key present among items, components and versions wins; if that key holds something
 * other than an array, the result is empty. A body with none of these keys is mapped as a single
 * record.
 */
fun JSONObject.toRemoteComponentRecordsFromBody(): List<RemoteComponentRecord> {
    return when {
        has("items") -> optJSONArray("items").toRemoteComponentRecords()
        has("components") -> optJSONArray("components").toRemoteComponentRecords()
        has("versions") -> optJSONArray("versions").toRemoteComponentRecords()
        else -> JSONArray().put(this).toRemoteComponentRecords()
    }
}

/**
 * Each field is read flat first and then from its nested block. installed defaults to
 * component.installed, and the archive size defaults to a top-level archiveSizeBytes before 0.
 */
fun JSONObject.toRemoteComponentActionResult(): RemoteComponentActionResult {
    val artifact = optJSONObject("artifact") ?: JSONObject()
    val verification = optJSONObject("verification") ?: JSONObject()
    val component = optJSONObject("component") ?: JSONObject()
    val trust = optJSONObject("trust") ?: JSONObject()
    return RemoteComponentActionResult(
        componentId = optString("componentId").ifBlank { component.optString("componentId") },
        version = optString("version").ifBlank { optString("requestedVersion") }.ifBlank { component.optString("version") },
        staged = optBoolean("staged", false),
        installed = optBoolean("installed", component.optBoolean("installed", false)),
        artifactSha256 = artifact.optString("archiveSha256").ifBlank { optString("archiveSha256") },
        artifactSizeBytes = artifact.optLong("archiveSizeBytes", optLong("archiveSizeBytes", 0L)),
        verificationStatus = verification.optString("status").ifBlank { optString("verificationStatus") },
        trustDecision = optString("trustDecision").ifBlank { trust.optString("decision") }
    )
}

/**
 * Object entries contribute their version or latestVersion, other values their string form, and
 * blank results are dropped. ["1.0", {"version":"2.0"}, {}] gives ["1.0","2.0"].
 */
fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index)
            when (value) {
                is JSONObject -> {
                    value.optString("version")
                        .ifBlank { value.optString("latestVersion") }
                        .takeIf { it.isNotBlank() }
                        ?.let(::add)
                }
                null -> Unit
                else -> value.toString().takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }
}

/**
 * A rooms array wins even when it is empty. Otherwise a body with a roomId is read as one room,
 * and anything else gives no rooms.
 */
fun JSONObject.toRelayRoomSummaries(): List<RelayRoomSummary> {
    val rooms = optJSONArray("rooms")
    if (rooms != null) {
        return rooms.toRelayRoomSummaries()
    }
    if (optString("roomId").isNotBlank()) {
        return listOf(toRelayRoomSummary())
    }
    return emptyList()
}

fun JSONArray?.toRelayRoomSummaries(): List<RelayRoomSummary> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(item.toRelayRoomSummary())
        }
    }
}

/**
 * Base statuses come from baseStatuses, and only when that gives none are they derived from
 * members whose role is base.
 */
fun JSONObject.toRelayRoomSummary(): RelayRoomSummary {
    val roomId = optString("roomId").trim()
    val baseStatuses = optJSONArray("baseStatuses").toRelayBaseStatuses(roomId)
        .ifEmpty {
            optJSONArray("members").toRelayBaseStatusesFromMembers(roomId)
        }
    // The derived online state is only the last fallback; explicit roomOnline and then online take
    // precedence.
    val onlineFromBases = baseStatuses.any { it.baseOnline }
    return RelayRoomSummary(
        roomId = roomId,
        roomOnline = optBoolean("roomOnline", optBoolean("online", onlineFromBases)),
        onlineBases = optInt("onlineBases", baseStatuses.count { it.baseOnline }),
        roomStatus = optString("roomStatus"),
        staleReason = optString("staleReason"),
        baseStatuses = baseStatuses
    )
}

/**
 * Here a base without baseOnline counts as offline, and a blank roomId inherits the room's id.
 */
fun JSONArray?.toRelayBaseStatuses(roomIdFallback: String): List<RelayBaseStatus> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                RelayBaseStatus(
                    roomId = item.optString("roomId").ifBlank { roomIdFallback },
                    baseDeviceId = item.optString("baseDeviceId"),
                    baseName = item.optString("baseName"),
                    baseOnline = item.optBoolean("baseOnline", false),
                    staleReason = item.optString("staleReason"),
                    statusSource = item.optString("statusSource")
                )
            )
        }
    }
}

/**
 * Only members whose role or roomRole is "base", in any case, are kept. Unlike baseStatuses, a
 * missing online flag counts as online.
 */
fun JSONArray?.toRelayBaseStatusesFromMembers(roomIdFallback: String): List<RelayBaseStatus> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val role = item.optString("role")
            val roomRole = item.optString("roomRole")
            val isBase = role.equals("base", ignoreCase = true) || roomRole.equals("base", ignoreCase = true)
            if (!isBase) {
                continue
            }
            // Each base read from members is tagged "relay-presence" and gets staleReason
            // "base-offline" only when online is explicitly false.
            add(
                RelayBaseStatus(
                    roomId = roomIdFallback,
                    baseDeviceId = item.optString("deviceId"),
                    baseName = item.optString("deviceName"),
                    baseOnline = item.optBoolean("online", true),
                    staleReason = if (item.optBoolean("online", true)) "" else "base-offline",
                    statusSource = "relay-presence"
                )
            )
        }
    }
}

/**
 * A plain field copy, with "" for absent strings and 0 for a missing size.
 */
fun JSONObject.toRelayCachedDownload(): RelayCachedDownload =
    RelayCachedDownload(
        cacheId = optString("cacheId"),
        downloadUrl = optString("downloadUrl"),
        originalName = optString("originalName"),
        size = optLong("size", 0L),
        sha256 = optString("sha256"),
        contentBase64 = optString("contentBase64")
    )

/**
 * File metadata sits under "file" while the content sits at the top level. cacheId and downloadUrl
 * stay empty because this response carries the bytes inline.
 */
fun JSONObject.toDirectDownload(): RelayCachedDownload {
    val file = optJSONObject("file") ?: JSONObject()
    return RelayCachedDownload(
        cacheId = "",
        downloadUrl = "",
        originalName = file.optString("originalName"),
        size = file.optLong("size", 0L),
        sha256 = file.optString("sha256"),
        contentBase64 = optString("contentBase64")
    )
}

// Turns a relay WebSocket URL into the matching HTTP(S) base URL.
fun relayHttpBaseUrl(relayUrl: String): String {
    var base = relayUrl.trim().removeSuffix("/relay/ws")
    if (base.startsWith("wss://")) {
        base = "https://" + base.removePrefix("wss://")
    } else if (base.startsWith("ws://")) {
        base = "http://" + base.removePrefix("ws://")
    }
    // Trailing slashes are stripped so that callers can append paths that start with "/".
    return base.trimEnd('/')
}

/**
 * sessionId and recentEvents are both required; if either is missing, a placeholder view is
 * returned whose single recent event explains what is missing.
 */
fun JSONObject.toSessionView(): SessionView {
    val missingRequired = (
        missingRequiredStringFields(this, "sessionId") +
            missingRequiredFields("recentEvents")
        ).distinct()
    if (missingRequired.isNotEmpty()) {
        val sessionId = optString("sessionId").ifBlank { unavailableRecordId("session-view", this) }
        return SessionView(
            sessionId = sessionId,
            cli = optString("cli"),
            outputMode = normalizeOutputMode(optString("outputMode", "result_only")),
            lifecycleStatus = "UNAVAILABLE",
            detectedState = "UNAVAILABLE",
            recentInputs = emptyList(),
            recentEvents = listOf(unavailableBaseResponseMessage("Session view", missingRequired))
        )
    }
    // On this path, status strings are copied as they stand, without normalizing them.
    return SessionView(
        sessionId = optString("sessionId"),
        cli = optString("cli"),
        outputMode = normalizeOutputMode(optString("outputMode", "result_only")),
        lifecycleStatus = optString("lifecycleStatus"),
        detectedState = optString("detectedState"),
        recentInputs = optStringList("recentInputs"),
        recentEvents = optStringList("recentEvents")
    )
}

/**
 * The list has one entry per array slot, each read through optString, and an absent key gives an
 * empty list.
 */
fun JSONObject.optStringList(key: String): List<String> =
    optJSONArray(key)?.let { values ->
        List(values.length()) { index -> values.optString(index) }
    }.orEmpty()

/**
 * A successful response is left as it is, with its body unread for the caller.
 */
fun Response.requireSuccessful() {
    if (!isSuccessful) {
        // Reading the body consumes it, which is acceptable here only because the call ends by
        // throwing.
        val message = body?.string().orEmpty()
        // An absent correlation header becomes "", so the error is still built.
        val correlationId = header("X-Correlation-Id").orEmpty()
        throw BaseApiException(baseApiErrorFromHttp(code, message, correlationId))
    }
}
