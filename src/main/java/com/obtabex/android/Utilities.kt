/*
 * Collects the helpers the app uses to pair with a relay, talk to it over a WebSocket and present
 * what comes back. Pair codes are parsed from JSON into PairingCode, merged into the stored
 * PairedBase list and saved to SharedPreferences as a JSON array, with online flags updated from
 * room summaries and live presence. Requests go out through relayRequest, which sends a
 * relay.request frame and then polls a shared ConcurrentHashMap that handleRelayMessage fills when
 * the matching relay.response arrives, so both calls must be given the same map. The rest builds
 * relay URLs, device identity and fingerprints, reads and saves files through the content
 * resolver, and maps session status strings to allowed actions, labels and colours.
 */
package com.obtabex.android

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.compose.ui.graphics.Color
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Read-only GET paths picked out by relayRequestTimeoutMillis get this 15 second budget.
 */
const val RELAY_REFRESH_REQUEST_TIMEOUT_MILLIS = 15_000L

/**
 * Every other request gets 180 seconds: any method other than GET, and any GET outside the refresh
 * list.
 */
const val RELAY_MUTATION_REQUEST_TIMEOUT_MILLIS = 180_000L

internal fun String.toWebSocketUrl(): String {
    val base = toAgentBaseUrl()
    return when {
        base.startsWith("https://") -> "wss://${base.removePrefix("https://")}"
        base.startsWith("http://") -> "ws://${base.removePrefix("http://")}"
        else -> "$base"
    }
}

internal fun String.toRelayWebSocketUrl(
    room: String,
    token: String,
    pairToken: String,
    role: String,
    appRole: String,
    deviceId: String,
    deviceName: String,
    fingerprint: String
): String {
    val base = trim().trimEnd()
    // If the relay URL already carries a query string, the parameters are joined with & so the
    // existing ones stay valid; otherwise ? starts the query.
    val separator = if (base.contains("?")) "&" else "?"
    // Each value is URL-encoded below, and a blank room is sent as default so the relay always
    // receives a room name.
    val params = listOf(
        "role" to role,
        "appRole" to appRole,
        "room" to room.ifBlank { "default" },
        "deviceId" to deviceId,
        "deviceName" to deviceName,
        "fingerprint" to fingerprint
    )
    return buildString {
        append(base)
        append(separator)
        append(params.joinToString("&") { "${it.first}=${urlEncode(it.second)}" })
        // token and pairToken are optional and are left out entirely when blank, not sent empty.
        // With a blank room, a blank token and pairToken abc, the URL ends with room=default, the
        // device fields and &pairToken=abc.
        if (token.isNotBlank()) append("&token=${urlEncode(token)}")
        if (pairToken.isNotBlank()) append("&pairToken=${urlEncode(pairToken)}")
    }
}

/**
 * Parses a pasted pair code, which must be a JSON object whose type is grab-ai-pair. Malformed
 * JSON raises JSONException from the JSONObject constructor. A blank string, a wrong type, or a
 * missing relayUrl, roomId or pairToken raises IOException naming the problem.
 */
@Throws(IOException::class, JSONException::class)
fun String.toPairingCode(): PairingCode {
    val raw = trim()
    if (raw.isBlank()) throw java.io.IOException("Pair code is empty")
    val json = JSONObject(raw)
    if (json.optString("type") != "grab-ai-pair") {
        throw java.io.IOException("Unsupported pair code")
    }
    // The relay URL goes through normalizeAndroidRelayUrl before the blank check below, so that
    // check applies to the normalized value.
    val relayUrl = json.optString("relayUrl").trim().normalizeAndroidRelayUrl()
    val roomId = json.optString("roomId").trim()
    val pairToken = json.optString("pairToken").trim()
    val baseDeviceId = json.optString("baseDeviceId").trim()
    // baseDeviceId may stay blank, but a blank baseName falls back to roomId so the base always
    // has a label.
    val baseName = json.optString("baseName").trim().ifBlank { roomId }
    if (relayUrl.isBlank()) throw java.io.IOException("Pair code missing relayUrl")
    if (roomId.isBlank()) throw java.io.IOException("Pair code missing roomId")
    if (pairToken.isBlank()) throw java.io.IOException("Pair code missing pairToken")
    return PairingCode(relayUrl, roomId, baseDeviceId, baseName, pairToken)
}

/**
 * Blank input comes back as the trimmed string. When no loopback form is detected, the trimmed
 * input is returned unchanged. Otherwise lanRelay is returned if it is non-blank, and the trimmed
 * input if not.
 */
fun String.normalizeAndroidRelayUrl(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return trimmed
    val lower = trimmed.lowercase()
    val usesUnsupportedLoopback = lower.contains("") ||
        lower.contains("://localhost") ||
        lower.startsWith("") ||
        lower.startsWith("localhost:")
    if (!usesUnsupportedLoopback) return trimmed
    val lanRelay = "".trim()
    return lanRelay.ifBlank { trimmed }
}

/**
 * Builds one key per room and agent pane, with the pipe keeping the two apart. For example, room
 * r1 with a null agent gives r1|, and a blank room with agent a gives local|a.
 */
internal fun relayScopeKey(roomId: String, agentId: String?): String {
    val safeRoom = roomId.ifBlank { "local" }
    val pane = agentId ?: ""
    return "$safeRoom|$pane"
}

/**
 * Puts the newly paired base first and drops any earlier entry with the same roomId, so each room
 * appears once and re-pairing replaces its URL and token. The new entry starts with admin false,
 * and online keeps PairedBase's default.
 */
internal fun upsertPairedBase(existing: List<PairedBase>, code: PairingCode): List<PairedBase> {
    val next = PairedBase(
        relayUrl = code.relayUrl,
        roomId = code.roomId,
        baseDeviceId = code.baseDeviceId,
        baseName = code.baseName.ifBlank { code.roomId },
        pairToken = code.pairToken,
        admin = false
    )
    return listOf(next) + existing.filterNot { it.roomId == next.roomId }
}

/**
 * Reads the list that toJson saved under pairedBases. Missing data, blank data or any parse
 * failure gives an empty list, not an exception. Non-object items are skipped and entries without
 * relayUrl or roomId are dropped. A stored entry without admin counts as admin true, and one
 * without online counts as offline.
 */
internal fun loadPairedBases(prefs: android.content.SharedPreferences): List<PairedBase> {
    val raw = prefs.getString("pairedBases", null).orEmpty()
    if (raw.isBlank()) return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            PairedBase(
                relayUrl = item.optString("relayUrl"),
                roomId = item.optString("roomId"),
                baseDeviceId = item.optString("baseDeviceId"),
                baseName = item.optString("baseName"),
                pairToken = item.optString("pairToken"),
                admin = item.optBoolean("admin", true),
                online = item.optBoolean("online", false)
            )
        }.filter { it.relayUrl.isNotBlank() && it.roomId.isNotBlank() }
    }.getOrDefault(emptyList())
}

/**
 * Writes every field that loadPairedBases reads back, so the two must change together for saved
 * bases to round-trip.
 */
internal fun List<PairedBase>.toJson(): String {
    val array = JSONArray()
    forEach { base ->
        array.put(
            JSONObject()
                .put("relayUrl", base.relayUrl)
                .put("roomId", base.roomId)
                .put("baseDeviceId", base.baseDeviceId)
                .put("baseName", base.baseName)
                .put("pairToken", base.pairToken)
                .put("admin", base.admin)
                .put("online", base.online)
        )
    }
    return array.toString()
}

/**
 * Recomputes each base's online flag and fills in a missing id and name. With relay off, every
 * base is offline. Otherwise a base with no room summary is offline, and the rest take their
 * status from the summary. Once presence has arrived, bases in the current room are resolved again
 * from the live member list, which overrides the summary result.
 */
internal fun mergePairedBaseOnlineStates(
    pairedBases: List<PairedBase>,
    relayEnabled: Boolean,
    currentRoomId: String,
    currentMembers: List<RelayMember>,
    roomSummaries: List<RelayRoomSummary>,
    selfDeviceId: String,
    currentPresenceReceived: Boolean = currentMembers.isNotEmpty()
): List<PairedBase> {
    if (!relayEnabled) {
        return pairedBases.map { base -> base.copy(online = false) }
    }
    val summariesByRoom = roomSummaries.associateBy { it.roomId }
    val merged = pairedBases.map { base ->
        val summary = summariesByRoom[base.roomId] ?: return@map base.copy(online = false)
        val agentStatus = summary.preferredBaseStatus(base)
        // A configured base id always wins; only a blank one is filled from the status chosen by
        // preferredBaseStatus.
        val resolvedBaseDeviceId = base.baseDeviceId.ifBlank { agentStatus?.baseDeviceId.orEmpty() }
        val resolvedBaseName = base.baseName.withPreferredBaseName(base.roomId, agentStatus?.baseName.orEmpty())
        base.copy(
            baseDeviceId = resolvedBaseDeviceId,
            baseName = resolvedBaseName,
            online = summary.isBaseOnline(resolvedBaseDeviceId)
        )
    }
    if (!currentPresenceReceived) return merged
    // Only online agent members can be the current base; the first of them backs a base whose id
    // is unknown.
    val currentAgents = currentMembers.filter { it.isAgent && it.online }
    val currentAgent = currentAgents.firstOrNull()
    // The device's own member entry supplies the admin flag; if self is absent, the stored admin
    // value is kept.
    val currentSelf = currentMembers.firstOrNull { it.deviceId == selfDeviceId }
    return merged.map { base ->
        if (base.roomId != currentRoomId) {
            return@map base
        }
        val currentBaseDeviceId = base.baseDeviceId.ifBlank { currentAgent?.deviceId.orEmpty() }
        // A known base id must be online itself; only an unknown one falls back to the first agent.
        val currentBase = if (currentBaseDeviceId.isNotBlank()) {
            currentAgents.firstOrNull { it.deviceId == currentBaseDeviceId }
        } else {
            currentAgent
        }
        val resolvedBaseName = base.baseName.withPreferredBaseName(
            roomId = base.roomId,
            preferredName = currentBase?.deviceName.orEmpty()
        )
        // Example: stored id blank and first online agent a7 named Desk gives baseDeviceId a7 and
        // online true, and the name becomes Desk if the stored name was blank or equal to roomId.
        base.copy(
            baseDeviceId = currentBaseDeviceId,
            baseName = resolvedBaseName,
            admin = currentSelf?.admin ?: base.admin,
            online = currentBase != null
        )
    }
}

/**
 * Keeps the selected id only while it belongs to an online agent. Otherwise it falls back to the
 * first online agent, then to the selected id even if offline, then null. Selected x offline with
 * y online returns y; with no agent online it returns x.
 */
internal fun resolveSelectedRelayBaseId(currentAgentId: String?, members: List<RelayMember>): String? {
    val selected = currentAgentId?.trim().orEmpty()
    val agents = members.filter { it.isAgent && it.online }
    if (selected.isNotBlank() && agents.any { it.deviceId == selected }) return selected
    return agents.firstOrNull()?.deviceId ?: selected.ifBlank { null }
}

/**
 * With a configured id, returns only that base's status, with no fallback, or null if the summary
 * does not list it. Without one, it prefers the first online status, then any first status.
 */
private fun RelayRoomSummary.preferredBaseStatus(base: PairedBase): RelayBaseStatus? {
    val configuredBaseDeviceId = base.baseDeviceId.trim()
    if (configuredBaseDeviceId.isNotBlank()) {
        return baseStatuses.firstOrNull { it.baseDeviceId == configuredBaseDeviceId }
    }
    return baseStatuses.firstOrNull { it.baseOnline } ?: baseStatuses.firstOrNull()
}

/**
 * Takes the preferred name only when the current one is blank or just the room id, so a real
 * stored name wins over the relay's. Otherwise it returns the original, untrimmed string.
 */
private fun String.withPreferredBaseName(roomId: String, preferredName: String): String {
    val currentName = trim()
    val nextName = preferredName.trim()
    if ((currentName.isBlank() || currentName == roomId) && nextName.isNotBlank()) return nextName
    return this
}

/**
 * Removes a trailing /api/health and then a trailing /api/sessions, so a pasted endpoint URL still
 * yields the base URL.
 */
internal fun String.toAgentBaseUrl(): String {
    val trimmed = trim().trimEnd()
    return trimmed
        .removeSuffix("/api/health")
        .removeSuffix("/api/sessions")
        .removeSuffix("")
        .trimEnd(*charArrayOf())
}

/**
 * Creates a random UUID on the first call and stores it under relayDeviceId, so later calls return
 * the same id. apply writes to disk asynchronously, but the in-memory preferences hold the value
 * at once.
 */
fun getOrCreateAndroidDeviceId(prefs: android.content.SharedPreferences): String {
    val existing = prefs.getString("relayDeviceId", null)
    if (!existing.isNullOrBlank()) return existing
    val next = UUID.randomUUID().toString()
    prefs.edit().putString("relayDeviceId", next).apply()
    return next
}

@Suppress("DEPRECATION")
fun androidDeviceName(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    return listOf(manufacturer, model).filter(String::isNotBlank).joinToString(" ").ifBlank { "Android" }
}

@Suppress("DEPRECATION")
fun androidFingerprint(context: Context, relayDeviceId: String): String {
    val androidId = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull().orEmpty()
    return sha256(
        listOf(
            relayDeviceId,
            androidId,
            Build.MANUFACTURER.orEmpty(),
            Build.MODEL.orEmpty(),
            Build.BRAND.orEmpty(),
            Build.DEVICE.orEmpty()
        ).joinToString("|")
    )
}

/**
 * Hashes the string's UTF-8 bytes and renders the 32-byte digest as 64 lowercase hex characters;
 * %02x keeps leading zeros, so each byte takes exactly two characters.
 */
internal fun sha256(value: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * Uses the same hex rendering as sha256, applied to the raw bytes.
 */
internal fun sha256Bytes(bytes: ByteArray): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}

// Keeps only the last path segment, whichever separator the name uses.
internal fun String.simpleFileName(): String =
    trim().substringAfterLast('/').substringAfterLast('\\')

/**
 * Queries the display name column. If the query returns null, has no rows or holds a null name, it
 * falls back to the Uri's last path segment, and to an empty string if that is missing too.
 */
internal fun displayNameForUri(context: Context, uri: Uri): String {
    val name = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    return name ?: uri.lastPathSegment.orEmpty()
}

// Reads the whole file into memory, reporting the "preparing" stage before the read.
internal fun prepareUploadPayload(
    context: Context,
    uri: Uri,
    originalName: String,
    relayEnabled: Boolean,
    progress: ((UploadProgress) -> Unit)?,
): UploadPayload {
    progress?.invoke(UploadProgress(originalName, 0L, 0L, "preparing"))
    // A null input stream from the resolver becomes an IOException naming the file, and use closes
    // the stream after reading.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("Cannot read $originalName")
    return UploadPayload(originalName, bytes)
}

// Saves the bytes as a new item in the shared Downloads collection and returns its content Uri.
internal fun saveToDownloads(context: Context, fileName: String, bytes: ByteArray): Uri {
    val resolver = context.contentResolver
    // The MIME type comes from the lowercased extension after the last dot, so Report.PDF gives
    // application/pdf. A name with no dot or an unknown extension becomes
    // application/octet-stream.
    val mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // RELATIVE_PATH and MediaStore.Downloads exist only from API 29, so this must run on
        // Android 10 or newer.
        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("Cannot create $fileName in Downloads")
    resolver.openOutputStream(uri)?.use { it.write(bytes) }
        ?: throw IOException("Cannot write $fileName to Downloads")
    return uri
}

/**
 * Uses form encoding in UTF-8, so a space becomes + rather than %20.
 */
internal fun urlEncode(value: String): String {
    return URLEncoder.encode(value, Charsets.UTF_8.name())
}

/**
 * Swaps the form encoder's + for %20, as path segments need; a literal plus was already encoded as
 * %2B, so only spaces change. For example, my file+1 gives my%20file%2B1.
 */
internal fun pathSegmentEncode(value: String): String {
    return urlEncode(value).replace("+", "%20")
}

/**
 * Trims, lowercases and turns hyphens into underscores before matching, so Code-Changes gives
 * changes. Any unknown value, blank included, gives result_only.
 */
fun normalizeOutputMode(value: String): String {
    return when (value.trim().lowercase().replace('-', '_')) {
        "final_only", "final", "result", "results", "result_only" -> "result_only"
        "summary", "process", "trace", "changes", "code_changes" -> "changes"
        "complete", "raw", "full", "debug" -> "full"
        else -> "result_only"
    }
}

/**
 * Normalises case, and turns underscores and spaces into hyphens, before matching known CLI names;
 * unmatched input is returned as given, untrimmed.
 */
fun String.displayCli(): String {
    return when (trim().lowercase().replace("_", "-").replace(" ", "-")) {
        "claude-code", "claude", "claudecode" -> "Claude Code"
        "opencode" -> "OpenCode"
        "codex" -> "Codex"
        else -> this
    }
}

/**
 * Uses the same normalisation as displayCli; null means there is no icon for that CLI.
 */
internal fun String.cliIconRes(): Int? {
    return when (trim().lowercase().replace("_", "-").replace(" ", "-")) {
        "claude-code", "claude", "claudecode" -> R.drawable.ic_claude
        "codex" -> R.drawable.ic_codex
        else -> null
    }
}

/**
 * Every status check compares uppercased strings, so any letter case from the server works.
 */
internal fun SessionRecord.isEnded(): Boolean =
    status.uppercase() in setOf("KILLED", "EXITED", "FAILED")

internal fun SessionRecord.isUnavailable(): Boolean =
    status.equals("UNAVAILABLE", ignoreCase = true)

/**
 * Input is allowed only while both the base and the session's agent are online and the session is
 * running or ready. Starting and not-ready sessions count as active but cannot take input.
 */
internal fun SessionRecord.acceptsInput(): Boolean =
    baseOnline &&
        sessionAgentOnline &&
        status.uppercase() in setOf("RUNNING", "SESSION_READY")

internal fun SessionRecord.isActiveSession(): Boolean =
    baseOnline &&
        sessionAgentOnline &&
        status.uppercase() in setOf("RUNNING", "SESSION_READY", "STARTING", "NOT_READY")

/**
 * A session can be woken when its base is online, its workspace was kept, and it is not active,
 * which includes a session whose agent is offline.
 */
internal fun SessionRecord.canWake(): Boolean =
    baseOnline && retainedWorkspace && !isActiveSession()

/**
 * Uses the same states and online checks as isActiveSession, so every active session can be
 * terminated.
 */
internal fun SessionRecord.canTerminate(): Boolean =
    baseOnline &&
        sessionAgentOnline &&
        status.uppercase() in setOf("STARTING", "RUNNING", "NOT_READY", "SESSION_READY")

/**
 * Only KILLED is renamed, to DEAD; every other status is shown uppercased.
 */
internal fun SessionRecord.statusBadge(): String =
    when (status.uppercase()) {
        "KILLED" -> "DEAD"
        "EXITED" -> "EXITED"
        "FAILED" -> "FAILED"
        else -> status.uppercase()
    }

/**
 * Unlisted statuses share the EXITED colour.
 */
internal fun SessionRecord.statusColor(): Color =
    when (status.uppercase()) {
        "KILLED" -> Color(0xFFB45309)
        "EXITED" -> Color(0xFF64748B)
        "FAILED" -> Color(0xFFB91C1C)
        else -> Color(0xFF64748B)
    }

/**
 * Falls back to the first eight characters of the id when the name is blank.
 */
internal fun SessionRecord.displayName(): String {
    return name.ifBlank { id.shortId() }
}

internal fun String.shortId(): String = if (length > 8) take(8) else this

/**
 * API errors use their own display message; other errors use their message, or the class name when
 * the message is null.
 */
fun Throwable.shortMessage(): String {
    return when (this) {
        is BaseApiException -> apiError.displayMessage()
        else -> message ?: javaClass.simpleName
    }
}

/**
 * Lines starting with > and a space count as non-assistant. The check runs after trimming, so
 * indented ones count too, and blank lines are rejected.
 */
internal fun String.isAssistantEventLine(): Boolean =
    trim().let { it.isNotBlank() && !it.startsWith("> ") }

/**
 * A missing or blank method counts as GET, and a missing leading slash is added, so api/sessions
 * matches like /api/sessions. GET notes/view gets 15 s, while POST /api/sessions gets 180 s. Query
 * strings are kept, so /api/sessions?x=1 gets the long budget.
 */
internal fun relayRequestTimeoutMillis(method: String?, path: String?): Long {
    val method = method?.trim()?.uppercase()?.takeIf(String::isNotBlank) ?: "GET"
    val cleanPath = path?.trim().orEmpty().let { if (it.startsWith("/")) it else "/$it" }
    return if (method == "GET" && (
        cleanPath == "/api/health" ||
            cleanPath == "/api/sessions" ||
            cleanPath == "/api/sessions/status" ||
            cleanPath == "/api/base/files" ||
            cleanPath.endsWith("/view") ||
            cleanPath.endsWith("/files") ||
            cleanPath.startsWith("/api/components")
        )
    ) {
        RELAY_REFRESH_REQUEST_TIMEOUT_MILLIS
    } else {
        RELAY_MUTATION_REQUEST_TIMEOUT_MILLIS
    }
}

/**
 * Sends one relay.request frame and waits for handleRelayMessage to store the matching
 * relay.response in relayResponses under the same requestId. It polls every 50 ms on the IO
 * dispatcher until the deadline, and cancelling the coroutine ends the wait at the next delay.
 */
internal suspend fun relayRequest(
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    method: String,
    path: String,
    body: JSONObject?,
    targetBaseId: String? = null
): JSONObject = withContext(Dispatchers.IO) {
    val socket = webSocket
        ?: throw java.io.IOException("Relay WebSocket is not connected")
    val requestId = UUID.randomUUID().toString()
    val payload = JSONObject()
        .put("type", "relay.request")
        .put("requestId", requestId)
        .put("method", method)
        .put("path", path)
    if (!targetBaseId.isNullOrBlank()) payload.put("targetBaseId", targetBaseId)
    if (body != null) payload.put("body", body)
    // Clears any stale entry for this id before sending, so only a reply that arrives after the
    // send is taken.
    relayResponses.remove(requestId)
    // A false result from send means the frame was not queued, for example because the socket is
    // closing, so the request fails at once.
    if (!socket.send(payload.toString())) throw java.io.IOException("Relay request send failed")
    val timeoutMillis = relayRequestTimeoutMillis(method, path)
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        // remove consumes the reply, so each reply is handled once and does not stay in the map.
        val response = relayResponses.remove(requestId)
        if (response != null) {
            val envelope = JSONObject(response)
            // An envelope with no status counts as 500. Any status outside 200 to 299 becomes a
            // BaseApiException built from the envelope and the request id.
            val status = envelope.optInt("status", 500)
            if (status !in 200..299) {
                throw BaseApiException(baseApiErrorFromRelay(envelope, requestId))
            }
            return@withContext envelope
        }
        delay(50)
    }
    throw java.io.IOException("Relay request timed out after $timeoutMillis")
}

/**
 * Dispatches one incoming frame by its type, ignoring unparseable text and unknown types.
 * Transcript, error and component frames are dropped when they name a base other than the selected
 * agent. Presence, hello and response frames always pass.
 */
internal fun handleRelayMessage(
    raw: String,
    relayResponses: ConcurrentHashMap<String, String>,
    selectedAgentId: String?,
    onPresence: (List<RelayMember>) -> Unit,
    onLiveEvent: (String) -> Unit,
    onTranscript: (String) -> Unit,
    onSessionId: (String) -> Unit,
    onComponentEvent: (JSONObject) -> Unit = {}
) {
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
    when (json.optString("type")) {
        "relay.base.hello" -> {
            val name = json.optString("deviceName")
            if (name.isNotBlank()) onLiveEvent("Base connected: $name")
        }
        "session.transcript" -> {
            if (!json.matchesSelectedAgent(selectedAgentId)) return
            onTranscript(raw)
            val sessionId = json.optString("sessionId")
            if (sessionId.isNotBlank()) onSessionId(sessionId)
        }
        "session.error" -> {
            if (!json.matchesSelectedAgent(selectedAgentId)) return
            json.optString("message").takeIf(String::isNotBlank)?.let(onLiveEvent)
            val sessionId = json.optString("sessionId")
            if (sessionId.isNotBlank()) onSessionId(sessionId)
        }
        "relay.presence" -> {
            onPresence(json.optRelayMembers())
        }
        "relay.response" -> {
            val requestId = json.optString("requestId")
            // Stores the raw frame for relayRequest to pick up. A frame without requestId is
            // dropped, and a later reply with the same id replaces one not yet taken.
            if (requestId.isNotBlank()) relayResponses[requestId] = raw
        }
        "grab-ai.component.permission-runtime.v1",
        "component.permission.changed" -> {
            if (json.matchesSelectedAgent(selectedAgentId)) onComponentEvent(json)
        }
    }
}

/**
 * A missing members array gives an empty list, and non-object items are skipped. A member without
 * online is assumed online, and one without admin is not an admin.
 */
internal fun JSONObject.optRelayMembers(): List<RelayMember> {
    val array = optJSONArray("members") ?: return emptyList()
    return (0 until array.length()).mapNotNull(array::optJSONObject).map { member ->
        RelayMember(
            member.optString("sessionId"),
            member.optString("deviceId"),
            member.optString("deviceName"),
            member.optString("role"),
            member.optString("roomRole"),
            member.optString("appRole"),
            member.optBoolean("admin", false),
            member.optBoolean("online", true)
        )
    }
}

/**
 * With no selection every frame matches, and a frame without baseId matches any selection;
 * otherwise baseId must equal the selected id.
 */
internal fun JSONObject.matchesSelectedAgent(selectedAgentId: String?): Boolean {
    if (selectedAgentId.isNullOrBlank()) return true
    val baseId = optString("baseId")
    return baseId.isBlank() || baseId == selectedAgentId
}

/**
 * Returns null for malformed JSON and for a blank or missing sessionId, whatever the frame type.
 */
internal fun String.sessionIdOrNull(): String? =
    runCatching { JSONObject(this).optString("sessionId").takeIf(String::isNotBlank) }.getOrNull()

/**
 * Returns null for malformed JSON and for a blank or missing type.
 */
internal fun String.relayTypeOrNull(): String? =
    runCatching { JSONObject(this).optString("type").takeIf(String::isNotBlank) }.getOrNull()

// Returns the sessionId of a transcript event, or null.
internal fun String.transcriptSessionIdOrNull(): String? =
    runCatching {
        // Malformed JSON yields null through runCatching rather than an exception.
        val json = JSONObject(this)
        if (json.optString("type") == "session.transcript") {
            json.optString("sessionId").takeIf(String::isNotBlank)
        } else {
            null
        }
    }.getOrNull()
