/*
 * Wraps a base server's HTTP API for the Android client as top-level suspend functions, each of
 * which either reaches the base directly or goes through a relay. Most calls build an API set with
 * androidClientApis from the same client, base URL and relay arguments (relay flag, shared
 * relayResponses map, WebSocket, target base id), issue one request and map the JSON reply with a
 * toX converter. Component lifecycle and remote component actions first build a method, path and
 * body, then send them through AndroidClientHostBridge.invoke. Uploads read the Uri on the IO
 * dispatcher and hash it, then send either one base64 JSON body or a sequence of chunks. Relay
 * room summaries are fetched with plain OkHttp calls, trying the relay token first and then each
 * paired room.
 */
package com.obtabex.android

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Direct-only overload: it passes relayEnabled false, a fresh empty map and null socket and
 * target, so nothing is shared with relay calls and records come back untagged.
 */
suspend fun fetchSessions(client: OkHttpClient, baseUrl: String): List<SessionRecord> {
  val api = androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi
  // A reply without an "items" array is read as an empty array, so the result is an empty list
  // rather than an error.
  val items = api.get("/api/sessions").optJSONArray("items") ?: JSONArray()
  return (0 until items.length()).map { items.getJSONObject(it).toSessionRecord() }
}

/**
 * Relay-aware overload; with relayEnabled false it behaves like the direct one but still uses the
 * caller's map and socket arguments.
 */
suspend fun fetchSessions(
  client: OkHttpClient,
  baseUrl: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
): List<SessionRecord> {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  val items = api.get("/api/sessions").optJSONArray("items") ?: JSONArray()
  // Tag chosen per record: relay on with target "b1" gives "b1", relay on with a null target gives
  // "", relay off always gives "".
  return (0 until items.length()).map { items.getJSONObject(it).toSessionRecord(if (relayEnabled) (targetBaseId ?: "") else "") }
}

/**
 * Session ids are escaped with pathSegmentEncode so they stay a single path segment.
 */
suspend fun fetchSessionView(client: OkHttpClient, baseUrl: String, sessionId: String): SessionView {
  val api = androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi
  return api.get("/api/sessions/${pathSegmentEncode(sessionId)}/view").toSessionView()
}

suspend fun fetchSessionView(
  client: OkHttpClient,
  baseUrl: String,
  sessionId: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
): SessionView {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  return api.get("/api/sessions/${pathSegmentEncode(sessionId)}/view").toSessionView()
}

/**
 * Direct-only start: the body comes from sessionStartBody and the returned record is untagged.
 */
suspend fun startSession(
  client: OkHttpClient,
  baseUrl: String,
  cli: String,
  outputMode: String,
  name: String = "",
): SessionRecord {
  val api = androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi
  val body = sessionStartBody(cli, outputMode, name)
  return api.post("/api/sessions", body).toSessionRecord()
}

suspend fun startSession(
  client: OkHttpClient,
  baseUrl: String,
  cli: String,
  outputMode: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
  name: String = "",
): SessionRecord {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  val body = sessionStartBody(cli, outputMode, name)
  return api.post("/api/sessions", body).toSessionRecord(if (relayEnabled) (targetBaseId ?: "") else "")
}

/**
 * Builds the start body: a name that is blank after trimming falls back to cli.displayCli(), so a
 * name of "  " yields the CLI display name. The workspace id, empty prompt, retained workspace and
 * zero restart interval are fixed, and outputMode goes through normalizeOutputMode.
 */
fun sessionStartBody(cli: String, outputMode: String, name: String = ""): JSONObject {
  return JSONObject()
    .put("name", name.trim().ifBlank { cli.displayCli() })
    .put("workspaceId", "android")
    .put("cli", cli)
    .put("prompt", "")
    .put("retainedWorkspace", true)
    .put("restartIntervalMinutes", 0)
    .put("outputMode", normalizeOutputMode(outputMode))
}

/**
 * Restarts an existing session by POSTing an empty JSON object to its start endpoint; the result
 * is tagged like the other relay-aware calls.
 */
suspend fun startExistingSession(
  client: OkHttpClient,
  baseUrl: String,
  sessionId: String,
  relayEnabled: Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String?,
): SessionRecord {
  val api = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  return api.post("/api/sessions/${pathSegmentEncode(sessionId)}/start", JSONObject()).toSessionRecord(if (relayEnabled) (targetBaseId ?: "") else "")
}

/**
 * Direct-only kill: POSTs an empty body and returns the untagged record the server sends back.
 */
suspend fun killSession(client: OkHttpClient, baseUrl: String, sessionId: String): SessionRecord =
    androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/kill", JSONObject()).toSessionRecord()

// Records fetched through the relay are tagged with the target base id.
suspend fun killSession(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): SessionRecord =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/kill", JSONObject()).toSessionRecord(if (relayEnabled) targetBaseId ?: "" else "")

/**
 * Direct-only delete: uses an HTTP DELETE on the session path and returns the server's record of
 * the removed session.
 */
suspend fun deleteSession(client: OkHttpClient, baseUrl: String, sessionId: String): SessionRecord =
    androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi.delete("/api/sessions/${pathSegmentEncode(sessionId)}").toSessionRecord()

suspend fun deleteSession(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): SessionRecord =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.delete("/api/sessions/${pathSegmentEncode(sessionId)}").toSessionRecord(if (relayEnabled) targetBaseId ?: "" else "")

/**
 * Returns the raw JSON from baseRelay.removeMember without converting it, so callers read the
 * fields themselves.
 */
suspend fun removeRelayMember(
    client: OkHttpClient,
    baseUrl: String,
    targetDeviceId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): JSONObject =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).baseRelay.removeMember(targetDeviceId)

/**
 * Input is always sent with submit true, so the text is submitted rather than only typed.
 */
suspend fun sendSessionInput(client: OkHttpClient, baseUrl: String, sessionId: String, text: String): SessionRecord =
    androidClientApis(client, baseUrl, false, ConcurrentHashMap(), null, null).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/input", JSONObject().put("text", text).put("submit", true)).toSessionRecord()

suspend fun sendSessionInput(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    text: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): SessionRecord =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/input", JSONObject().put("text", text).put("submit", true)).toSessionRecord(if (relayEnabled) targetBaseId ?: "" else "")

/**
 * optJSONArray yields null when "items" is missing, and that possibly null array is handed
 * straight to toWorkspaceFiles.
 */
suspend fun fetchWorkspaceFiles(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): List<WorkspaceFile> =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi.get("/api/sessions/${pathSegmentEncode(sessionId)}/files").optJSONArray("items").toWorkspaceFiles()

/**
 * uiContext defaults to a fresh androidUiContext() on each call and is passed into
 * androidClientApis. The catalog list is read from "items".
 */
suspend fun fetchComponentCatalog(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): List<ComponentRecord> = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.catalog().optJSONArray("items").toComponentRecords()

/**
 * Unlike the catalog, the registry reply keeps its list under "components".
 */
suspend fun fetchComponentRegistry(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): List<ComponentRecord> = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.registry().optJSONArray("components").toComponentRecords()

/**
 * Reads one installed component's detail and converts the whole reply object to a ComponentRecord.
 */
suspend fun fetchComponentDetail(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): ComponentRecord = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.get(componentId).toComponentRecord()

/**
 * Returns the manifest JSON unconverted.
 */
suspend fun fetchComponentManifest(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext(),
): JSONObject = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
    uiContext,
).components.manifest(componentId)

/**
 * Lists base-level files through the baseFiles API and reads them from "items", like the session
 * file list.
 */
suspend fun fetchBaseFiles(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
): List<WorkspaceFile> = androidClientApis(
    client,
    baseUrl,
    relayEnabled,
    relayResponses,
    webSocket,
    targetBaseId,
).baseFiles.list().optJSONArray("items").toWorkspaceFiles()

/**
 * Lifecycle calls skip androidClientApis and send the prebuilt method, path and body through
 * AndroidClientHostBridge.invoke, then convert the reply to a ComponentRecord.
 */
internal suspend fun runComponentLifecycleOperation(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    operation: ComponentLifecycleOperation,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uninstallMode: String = "",
    uiContext: JSONObject = androidUiContext(),
): ComponentRecord {
    val request = componentLifecycleRequest(componentId, operation, uninstallMode)
    val result = AndroidClientHostBridge(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        uiContext,
    ).invoke(request.method, request.path, request.body)
    return result.toComponentRecord()
}

/**
 * Maps each operation to one request. Every case except Delete is a POST: Uninstall carries a
 * "mode" that falls back to "disable_only" when blank, and the others send an empty object. Delete
 * uses DELETE with a null body. The mode is not trimmed, so only an empty or whitespace value is
 * replaced.
 */
internal fun componentLifecycleRequest(
    componentId: String,
    operation: ComponentLifecycleOperation,
    uninstallMode: String = "",
): ComponentLifecycleRequest {
    val component = pathSegmentEncode(componentId)
    return when (operation) {
        ComponentLifecycleOperation.Install -> ComponentLifecycleRequest("POST", "/api/components/$component/install", JSONObject())
        ComponentLifecycleOperation.Load -> ComponentLifecycleRequest("POST", "/api/components/$component/load", JSONObject())
        ComponentLifecycleOperation.Unload -> ComponentLifecycleRequest("POST", "/api/components/$component/unload", JSONObject())
        ComponentLifecycleOperation.Update -> ComponentLifecycleRequest("POST", "/api/components/$component/update", JSONObject())
        ComponentLifecycleOperation.Rollback -> ComponentLifecycleRequest("POST", "/api/components/$component/rollback", JSONObject())
        ComponentLifecycleOperation.Uninstall -> ComponentLifecycleRequest(
            "POST",
            "/api/components/$component/uninstall",
            JSONObject().put("mode", uninstallMode.ifBlank { "disable_only" }),
        )
        ComponentLifecycleOperation.Delete -> ComponentLifecycleRequest("DELETE", "/api/components/$component", null)
    }
}

/**
 * Reads a component's permission state and converts it to a ComponentPermissionsView.
 */
suspend fun fetchComponentPermissions(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentPermissionsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .permissions
        .get(componentId)
        .toComponentPermissionsView()

/**
 * Sends one permission decision; the reply is converted to the same permissions view, so the
 * caller gets the updated state from the server.
 */
suspend fun decideComponentPermission(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    permission: String,
    decision: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentPermissionsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .permissions
        .decide(componentId, permission, decision)
        .toComponentPermissionsView()

/**
 * Reads a component's credential state and converts it to a ComponentCredentialsView.
 */
suspend fun fetchComponentCredentials(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentCredentialsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .credentials
        .get(componentId)
        .toComponentCredentialsView()

/**
 * The audit reply is converted together with the requested componentId, so the query result keeps
 * the id even if the body omits it.
 */
suspend fun fetchComponentAudit(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentAuditQuery =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .components
        .audit(componentId)
        .toComponentAuditQuery(componentId)

/**
 * Sends one credential decision and returns the refreshed credentials view from the reply.
 */
suspend fun decideComponentCredential(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    credentialRef: String,
    decision: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): ComponentCredentialsView =
    androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, uiContext)
        .credentials
        .decide(componentId, credentialRef, decision)
        .toComponentCredentialsView()

/**
 * Unlike the other remote calls, the catalog accepts a nullable targetBaseId.
 */
suspend fun fetchRemoteComponentCatalog(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    uiContext: JSONObject = androidUiContext()
): List<RemoteComponentRecord> {
    val request = remoteComponentRequest(RemoteComponentOperation.Catalog)
    return invokeRemoteComponentRequest(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        request,
        uiContext
    ).toRemoteComponentRecordsFromBody()
}

/**
 * A blank query makes the request hit the bare search path with no q parameter.
 */
suspend fun searchRemoteComponents(
    client: OkHttpClient,
    baseUrl: String,
    query: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): List<RemoteComponentRecord> {
    val request = remoteComponentRequest(RemoteComponentOperation.Search, query = query)
    val body = invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext)
    return body.toRemoteComponentRecordsFromBody()
}

/**
 * Fetches one remote component's detail and converts the reply object directly.
 */
suspend fun fetchRemoteComponentDetail(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): RemoteComponentRecord {
    val request = remoteComponentRequest(RemoteComponentOperation.Detail, componentId = componentId)
    val body = invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext)
    return body.toRemoteComponentRecord()
}

suspend fun fetchRemoteComponentVersions(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): List<String> {
    val request = remoteComponentRequest(RemoteComponentOperation.Versions, componentId = componentId)
    val body = invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext)
    // A missing "versions" array arrives as null and is handed to toStringList as is.
    val versions = body.optJSONArray("versions").toStringList()
    if (versions.isNotEmpty()) return versions
    // No explicit version list: fall back to the latest versions of the returned records
    return body.toRemoteComponentRecordsFromBody().mapNotNull { it.latestVersion.ifBlank { null } }
}

suspend fun runRemoteComponentAction(
    client: OkHttpClient,
    baseUrl: String,
    componentId: String,
    operation: RemoteComponentOperation,
    version: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String,
    uiContext: JSONObject = androidUiContext()
): RemoteComponentActionResult {
    // Only Download and Install are accepted; any other operation throws IllegalArgumentException
    // before a request is built or sent.
    require(operation == RemoteComponentOperation.Download || operation == RemoteComponentOperation.Install) {
        "Remote action must be download or install"
    }
    val request = remoteComponentRequest(operation, componentId = componentId, version = version)
    return invokeRemoteComponentRequest(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId, request, uiContext).toRemoteComponentActionResult()
}

/**
 * Builds the method, path and body for a remote component operation. componentId is encoded even
 * for Catalog and Search, which ignore it. GET operations carry a null body, and Download and
 * Install carry a version body.
 */
fun remoteComponentRequest(
    operation: RemoteComponentOperation,
    componentId: String = "",
    query: String = "",
    version: String = ""
): RemoteComponentRequest {
    val safeId = pathSegmentEncode(componentId)
    return when (operation) {
        RemoteComponentOperation.Catalog -> RemoteComponentRequest("GET", "/api/components/remote/catalog", null)
        RemoteComponentOperation.Search -> RemoteComponentRequest("GET", queryPath("/api/components/remote/search", "q", query), null)
        RemoteComponentOperation.Detail -> RemoteComponentRequest("GET", "/api/components/remote/$safeId", null)
        RemoteComponentOperation.Versions -> RemoteComponentRequest("GET", "/api/components/remote/$safeId/versions", null)
        RemoteComponentOperation.Download -> RemoteComponentRequest("POST", "/api/components/remote/$safeId/download", versionBody(version))
        RemoteComponentOperation.Install -> RemoteComponentRequest("POST", "/api/components/remote/$safeId/install", versionBody(version))
    }
}

/**
 * Sends a prebuilt remote request through a new AndroidClientHostBridge and returns the reply JSON
 * unchanged.
 */
suspend fun invokeRemoteComponentRequest(
    client: OkHttpClient,
    baseUrl: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    request: RemoteComponentRequest,
    uiContext: JSONObject = androidUiContext()
): JSONObject {
    return AndroidClientHostBridge(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
        uiContext
    ).invoke(request.method, request.path, request.body)
}

/**
 * The version is trimmed, and a blank version becomes "latest": " 1.2.0 " sends "1.2.0" and ""
 * sends "latest".
 */
fun versionBody(version: String): JSONObject {
    return JSONObject().put("version", version.trim().ifBlank { "latest" })
}

/**
 * The value is trimmed and then escaped with pathSegmentEncode; the name is inserted as given. For
 * example ("/s", "q", "  ") returns "/s" unchanged.
 */
fun queryPath(path: String, name: String, value: String): String {
    val encoded = value.trim()
    if (encoded.isBlank()) return path
    return "$path?$name=${pathSegmentEncode(encoded)}"
}

/**
 * Normalises a reply body to a JSONObject. Blank text becomes an empty object, a top-level array
 * is wrapped under "items" so list readers can still use optJSONArray("items"), and malformed JSON
 * throws JSONException. For example "[1,2]" becomes {"items":[1,2]}.
 */
@Throws(JSONException::class)
fun String.toJsonObjectOrArrayBody(): JSONObject {
    val text = trim()
    if (text.isBlank()) return JSONObject()
    if (text.startsWith("[")) return JSONObject().put("items", JSONArray(text))
    return JSONObject(text)
}

// The workspace and base file download requests and the file delete requests, each of which
// resolves the client APIs and calls the matching endpoint.

suspend fun requestWorkspaceFileDownload(
  client: OkHttpClient,
  baseUrl: String,
  sessionId:String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): RelayCachedDownload {
  // Both branches yield a RelayCachedDownload: relay replies go through toRelayCachedDownload,
  // direct replies through toDirectDownload.
  val publicApi = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  val response: JSONObject = publicApi
    .get("/api/sessions/${pathSegmentEncode(sessionId)}/files/${pathSegmentEncode(fileId)}")
  return if (relayEnabled) response.toRelayCachedDownload() else response.toDirectDownload()
}

suspend fun requestBaseFileDownload(
  client: OkHttpClient,
  baseUrl: String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): RelayCachedDownload {
  val baseFiles = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).baseFiles
  // The file id goes to baseFiles.get as given, with no pathSegmentEncode here, unlike the session
  // file path above.
  val response: JSONObject = baseFiles.get(fileId)
  return if (relayEnabled) response.toRelayCachedDownload() else response.toDirectDownload()
}

/**
 * Deletes one session file, with both ids path-encoded, and returns the server's record of the
 * deleted file.
 */
suspend fun deleteWorkspaceFile(
  client: OkHttpClient,
  baseUrl: String,
  sessionId:String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): WorkspaceFile {
  val publicApi = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).publicApi
  return publicApi.delete("/api/sessions/${pathSegmentEncode(sessionId)}/files/${pathSegmentEncode(fileId)}").toWorkspaceFile()
}

/**
 * The file id is handed to baseFiles.delete as given, with no encoding applied here.
 */
suspend fun deleteBaseFile(
  client: OkHttpClient,
  baseUrl: String,
  fileId:String,
  relayEnabled:Boolean,
  relayResponses: ConcurrentHashMap<String, String>,
  webSocket: WebSocket?,
  targetBaseId: String,
): WorkspaceFile {
  val baseFiles = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId).baseFiles
  return baseFiles.delete(fileId).toWorkspaceFile()
}

// Uploads a file into a session's workspace, either as one JSON request or through the chunked upload path.
suspend fun uploadWorkspaceFile(
    context: Context,
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    uri: Uri,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    progress: ((UploadProgress) -> Unit)? = null,
): WorkspaceFile {
    // A blank display name falls back to "upload.bin", and the result is reduced with
    // simpleFileName.
    val originalName = displayNameForUri(context, uri).ifBlank { "upload.bin" }.simpleFileName()
    // Reading the Uri content is blocking I/O, so it runs on the IO dispatcher. The payload's own
    // name is what is sent, not originalName.
    val payload = withContext(Dispatchers.IO) {
        prepareUploadPayload(context, uri, originalName, relayEnabled, progress)
    }
    // One digest of the whole payload is sent with both the single request and every chunk.
    val digest = sha256Bytes(payload.bytes)
    // The full single-request body, including the base64 of the entire file, is built before the
    // chunking decision, because in relay mode that decision measures this serialized body.
    val request = JSONObject()
        .put("originalName", payload.name)
        .put("contentBase64", Base64.getEncoder().encodeToString(payload.bytes))
        .put("sha256", digest)
        .put("sourceDeviceId", androidDeviceName())
    // The session chunk upload uses chunkUpload's default session chunks path.
    if (shouldUseChunkUpload(payload, request, relayEnabled)) {
        return chunkUpload(client, baseUrl, sessionId, payload, digest, relayEnabled, relayResponses, webSocket, targetBaseId, progress = progress)
    }
    val response = androidClientApis(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
    ).publicApi.post("/api/sessions/${pathSegmentEncode(sessionId)}/files", request)
    // The "complete" progress event fires only after the server reply converts successfully; this
    // path reports no intermediate progress itself.
    return response.toWorkspaceFile().also {
        progress?.invoke(UploadProgress(payload.name, payload.bytes.size.toLong(), payload.bytes.size.toLong(), "complete"))
    }
}

// Uploads a file into the base file store, either as one JSON request or through the chunked upload path.
suspend fun uploadBaseFile(
    context: Context,
    client: OkHttpClient,
    baseUrl: String,
    uri: Uri,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    progress: ((UploadProgress) -> Unit)? = null,
): WorkspaceFile {
    // Same name fallback as the workspace upload.
    val originalName = displayNameForUri(context, uri).ifBlank { "upload.bin" }.simpleFileName()
    val payload = withContext(Dispatchers.IO) {
        prepareUploadPayload(context, uri, originalName, relayEnabled, progress)
    }
    val digest = sha256Bytes(payload.bytes)
    val request = JSONObject()
        .put("originalName", payload.name)
        .put("contentBase64", Base64.getEncoder().encodeToString(payload.bytes))
        .put("sha256", digest)
        .put("sourceDeviceId", androidDeviceName())
    if (shouldUseChunkUpload(payload, request, relayEnabled)) {
        // Base uploads pass an empty session id and an explicit "/api/base/files/chunks" path,
        // which overrides the default session path. The chunks still go through publicApi.post
        // inside chunkUpload.
        return chunkUpload(client, baseUrl, "", payload, digest, relayEnabled, relayResponses, webSocket, targetBaseId, "/api/base/files/chunks", progress)
    }
    // The single-request base upload goes through baseFiles.upload instead of a publicApi path.
    val response = androidClientApis(
        client,
        baseUrl,
        relayEnabled,
        relayResponses,
        webSocket,
        targetBaseId,
    ).baseFiles.upload(request)
    return response.toWorkspaceFile().also {
        progress?.invoke(UploadProgress(payload.name, payload.bytes.size.toLong(), payload.bytes.size.toLong(), "complete"))
    }
}

// Helpers that split a payload into chunks and upload them, and helpers that fetch relay room summaries.
suspend fun chunkUpload(
    client: OkHttpClient,
    baseUrl: String,
    sessionId: String,
    payload: UploadPayload,
    sha256: String,
    relayEnabled: Boolean,
    relayResponses: ConcurrentHashMap<String, String>,
    webSocket: WebSocket?,
    targetBaseId: String?,
    path: String = "/api/sessions/${pathSegmentEncode(sessionId)}/files/chunks",
    progress: ((UploadProgress) -> Unit)? = null
): WorkspaceFile {
    // One id per call, "up" plus the 32 hex characters of a random UUID with the dashes removed,
    // shared by all chunks so the server can group them.
    val uploadId = "up${UUID.randomUUID().toString().replace("-", "")}"
    // Slices the payload into chunks of at most chunkMaxBytes, with a shorter last chunk. For
    // example 614400 bytes gives 245760, 245760 and 122880. An empty payload gives no chunks, so
    // the loop never runs and the call ends in the IOException below.
    val chunks = payload.bytes.toList().chunked(chunkMaxBytes).map { it.toByteArray() }
    var finalFile: WorkspaceFile? = null
    // Chunks are sent one after another, each awaited. A failing post throws out of the loop, so
    // later chunks are not sent. Every chunk repeats the total count, the total bytes and the
    // whole-file digest.
    chunks.forEachIndexed { index, chunk ->
        val body = JSONObject()
            .put("uploadId", uploadId)
            .put("originalName", payload.name)
            .put("chunkIndex", index)
            .put("totalChunks", chunks.size)
            .put("totalBytes", payload.bytes.size.toLong())
            .put("contentBase64", Base64.getEncoder().encodeToString(chunk))
            .put("sha256", sha256)
            .put("sourceDeviceId", androidDeviceName())
        // The API set is rebuilt for every chunk from the same arguments.
        val apis = androidClientApis(client, baseUrl, relayEnabled, relayResponses, webSocket, targetBaseId)
        val response = apis.publicApi.post(path, body)
        // Reported bytes are capped at the file size. For 614400 bytes, index 0 reports 245760 and
        // index 2 reports min(614400, 737280) = 614400.
        val uploadedBytes = minOf(payload.bytes.size.toLong(), ((index + 1) * chunkMaxBytes).toLong())
        progress?.invoke(UploadProgress(payload.name, uploadedBytes, payload.bytes.size.toLong(), "uploading"))
        // Any reply flagged complete sets the result, and a later one replaces an earlier one. A
        // complete reply without a "file" object sets it to null.
        if (response.optBoolean("complete", false)) finalFile = response.optJSONObject("file")?.toWorkspaceFile()
    }
    // If no chunk reply carried a complete file, the upload fails here and no "complete" progress
    // is sent.
    val file = finalFile ?: throw IOException("Chunk upload did not complete")
    progress?.invoke(UploadProgress(payload.name, payload.bytes.size.toLong(), payload.bytes.size.toLong(), "complete"))
    return file
}

/**
 * 245760 bytes of raw file data per chunk, before base64 encoding.
 */
private const val chunkMaxBytes = 240 * 1024

/**
 * Relay mode measures the serialized JSON body in UTF-8, base64 included, against 972800 bytes;
 * direct mode compares the raw size with 245760. For example a 300 KiB file is chunked directly
 * but sent whole over the relay (about 409600 base64 bytes), while an 800 KiB file (about 1092267
 * base64 bytes) is chunked both ways.
 */
fun shouldUseChunkUpload(upload: UploadPayload, body: JSONObject, relayEnabled: Boolean): Boolean {
    if (relayEnabled) {
        val relayEnvelopeBytes = body.toString().toByteArray(Charsets.UTF_8).size
        return relayEnvelopeBytes > 950 * 1024
    }
    return upload.bytes.size > 240 * 1024
}

/**
 * Runs on the IO dispatcher because the fetches below use blocking execute. A token-wide query
 * that succeeds returns at once, and only otherwise are rooms queried one at a time.
 */
suspend fun fetchRelayRoomSummaries(
    client: OkHttpClient,
    relayUrl: String,
    relayToken: String,
    pairedBases: List<PairedBase> = emptyList(),
): List<RelayRoomSummary> = withContext(Dispatchers.IO) {
    val relayBase = relayHttpBaseUrl(relayUrl)
    var lastError: Throwable? = null

    // A token that is blank after trimming skips the token-wide query entirely.
    val token = relayToken.trim().takeIf { it.isNotBlank() }
    if (token != null) {
        runCatching {
            val url = relayRoomsSummaryUrl(relayBase, mapOf("token" to token))
            fetchRelayRoomSummariesFromUrl(client, url)
        }.onSuccess { return@withContext it }
            .onFailure { lastError = it }
    }

    // Bases with a blank room id are dropped, and for duplicate room ids only the first base is
    // kept.
    val roomTargets = pairedBases.filter { it.roomId.isNotBlank() }.distinctBy { it.roomId }
    val perRoom = roomTargets.mapNotNull { base ->
        val params = when {
            // A base's pair token wins over the relay token. The fallback uses relayToken
            // untrimmed, and a base with neither token is skipped.
            base.pairToken.isNotBlank() -> mapOf("room" to base.roomId, "pairToken" to base.pairToken)
            relayToken.isNotBlank() -> mapOf("room" to base.roomId, "token" to relayToken)
            else -> return@mapNotNull null
        }

        // A per-room failure is kept, so it is rethrown below when no summary comes back.
        runCatching {
            val url = relayRoomsSummaryUrl(relayBase, params)
            fetchRelayRoomSummariesFromUrl(client, url)
        }.onFailure { lastError = it }.getOrNull()
    }

    // Summaries from all rooms are merged, and for a repeated room id the first one is kept.
    val merged = perRoom.flatten().distinctBy { it.roomId }
    if (merged.isNotEmpty()) return@withContext merged

    // Reached only when no summaries were merged. The last failure recorded, a per-room one over
    // the token one, is rethrown; with no failure at all the result is an empty list.
    lastError?.let { throw it }
    emptyList()
}

/**
 * Blocking call whose response is closed by use. requireSuccessful runs before the body is read,
 * and an absent body becomes "", which JSONObject rejects with a JSONException.
 */
private fun fetchRelayRoomSummariesFromUrl(client: OkHttpClient, url: String): List<RelayRoomSummary> {
    val request = Request.Builder().url(url).get().build()
    client.newCall(request).execute().use { response ->
        response.requireSuccessful()
        return JSONObject(response.body?.string().orEmpty()).toRelayRoomSummaries()
    }
}

/**
 * Parameters with blank values are dropped. Values are form-encoded with URLEncoder and keys are
 * used as given. With no parameters left the bare summary path is returned, so
 * {"room":"r1","token":""} gives "$base/api/rooms/summary?room=r1".
 */
private fun relayRoomsSummaryUrl(base: String, params: Map<String, String>): String {
    val suffix = params
        .filter { it.value.isNotBlank() }
        .entries
        .joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
    return if (suffix.isBlank()) "$base/api/rooms/summary" else "$base/api/rooms/summary?$suffix"
}
