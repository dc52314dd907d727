/*
 * Maps calls to a local host's HTTP-style API onto typed Kotlin methods, where every method
 * forwards a verb, a path and, for most POST and PUT calls, a JSON body to ClientHostBridge.invoke
 * and returns its JSONObject unchanged. ClientApis builds one instance of each group over the same
 * bridge, so all groups share it. RemoteCatalogApi, PermissionsApi and CredentialsApi hold no
 * bridge of their own: they delegate to the single ComponentsApi instance, so each remote catalog,
 * permission or credential call is available through two routes that reach the same endpoint.
 */
package com.obtabex.android

import org.json.JSONObject

/**
 * Public client API facade.
 */
class ClientApis(private val hostBridge: ClientHostBridge) {
    val health = HealthApi(hostBridge)
    val components = ComponentsApi(hostBridge)
    /**
     * These three wrappers receive the components instance, so they rely on it being initialized
     * first, which its earlier declaration in this class ensures.
     */
    val remoteCatalog = RemoteCatalogApi(components)
    val permissions = PermissionsApi(components)
    val credentials = CredentialsApi(components)
    val baseSessions = BaseSessionsApi(hostBridge)
    val baseFiles = BaseFilesApi(hostBridge)
    val baseCredentials = BaseCredentialsApi(hostBridge)
    val baseRelay = BaseRelayApi(hostBridge)
    val agents = AgentsApi(hostBridge)
    /**
     * PublicApi is the only group that takes raw paths instead of building them, giving access to
     * endpoints the typed groups do not cover.
     */
    val publicApi = PublicApi(hostBridge)

    class HealthApi(private val hostBridge: ClientHostBridge) {
        suspend fun get(): JSONObject = hostBridge.invoke("GET", "/api/health")
    }

    /**
     * Every caller-supplied id or permission name passes through pathSegmentEncode before it is
     * spliced into a path, while fixed segments are literal; free-text values such as search
     * queries and audit filters go through queryPath instead.
     */
    class ComponentsApi(private val hostBridge: ClientHostBridge) {
        suspend fun catalog(): JSONObject = hostBridge.invoke("GET", "/api/components/catalog")
        suspend fun registry(): JSONObject = hostBridge.invoke("GET", "/api/components/registry")
        suspend fun get(componentId: String): JSONObject = hostBridge.invoke("GET", "/api/components/${pathSegmentEncode(componentId)}")
        suspend fun manifest(componentId: String): JSONObject = hostBridge.invoke("GET", "/api/components/${pathSegmentEncode(componentId)}/manifest")
        suspend fun permissions(componentId: String): JSONObject = hostBridge.invoke("GET", "/api/components/${pathSegmentEncode(componentId)}/permissions")
        /**
         * The permission name is a path segment and only the decision string travels in the body,
         * so the body for decision "allow" is {"decision":"allow"}.
         */
        suspend fun permissionDecision(componentId: String, permission: String, decision: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/permissions/${pathSegmentEncode(permission)}/decision", JSONObject().put("decision", decision))
        suspend fun credentials(componentId: String): JSONObject = hostBridge.invoke("GET", "/api/components/${pathSegmentEncode(componentId)}/credentials")
        /**
         * Unlike permissionDecision, the credentialRef travels in the body next to the decision
         * rather than in the path, so it is not passed through pathSegmentEncode.
         */
        suspend fun credentialDecision(componentId: String, credentialRef: String, decision: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/credentials/decision", JSONObject().put("credentialRef", credentialRef).put("decision", decision))
        /**
         * The audit endpoint sits under the base API, not under components; the component id
         * becomes a query filter and the limit is fixed at 50, with no way for a caller to page
         * further.
         */
        suspend fun audit(componentId: String): JSONObject = hostBridge.invoke("GET", queryPath("/api/base/audit/events", "componentId", componentId, "limit", "50"))
        suspend fun remoteCatalog(): JSONObject = hostBridge.invoke("GET", "/api/components/remote/catalog")
        /**
         * The query text is sent as the q parameter, leaving its encoding to queryPath.
         */
        suspend fun remoteSearch(query: String): JSONObject = hostBridge.invoke("GET", queryPath("/api/components/remote/search", "q", query))
        suspend fun remoteDetail(componentId: String): JSONObject = hostBridge.invoke("GET", "/api/components/remote/${pathSegmentEncode(componentId)}")
        suspend fun remoteVersions(componentId: String): JSONObject = hostBridge.invoke("GET", "/api/components/remote/${pathSegmentEncode(componentId)}/versions")
        /**
         * The requested version is carried in the body built by versionBody, while the component
         * id stays in the path; remoteInstall below uses the same body shape.
         */
        suspend fun remoteDownload(componentId: String, version: String): JSONObject = hostBridge.invoke("POST", "/api/components/remote/${pathSegmentEncode(componentId)}/download", versionBody(version))
        suspend fun remoteInstall(componentId: String, version: String): JSONObject = hostBridge.invoke("POST", "/api/components/remote/${pathSegmentEncode(componentId)}/install", versionBody(version))
        /**
         * Lifecycle actions from here to rollback send an empty JSON object as the body, so the
         * request always has one even though it carries no fields.
         */
        suspend fun install(componentId: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/install", JSONObject())
        suspend fun load(componentId: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/load", JSONObject())
        suspend fun unload(componentId: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/unload", JSONObject())
        suspend fun update(componentId: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/update", JSONObject())
        suspend fun rollback(componentId: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/rollback", JSONObject())
        /**
         * A blank mode, empty or whitespace only, is replaced with "disable_only"; for example "
         * " sends {"mode":"disable_only"}, while any non-blank mode is sent exactly as given,
         * without trimming.
         */
        suspend fun uninstall(componentId: String, mode: String): JSONObject = hostBridge.invoke("POST", "/api/components/${pathSegmentEncode(componentId)}/uninstall", JSONObject().put("mode", mode.ifBlank { "disable_only" }))
        /**
         * Unlike uninstall, delete issues an HTTP DELETE with no body and no mode.
         */
        suspend fun delete(componentId: String): JSONObject = hostBridge.invoke("DELETE", "/api/components/${pathSegmentEncode(componentId)}")
    }

    /**
     * Each method forwards to the matching remote* method of ComponentsApi without changing its
     * arguments.
     */
    class RemoteCatalogApi(private val components: ComponentsApi) {
        suspend fun catalog(): JSONObject = components.remoteCatalog()
        suspend fun search(query: String): JSONObject = components.remoteSearch(query)
        suspend fun detail(componentId: String): JSONObject = components.remoteDetail(componentId)
        suspend fun versions(componentId: String): JSONObject = components.remoteVersions(componentId)
        suspend fun download(componentId: String, version: String): JSONObject = components.remoteDownload(componentId, version)
        suspend fun install(componentId: String, version: String): JSONObject = components.remoteInstall(componentId, version)
    }

    class PermissionsApi(private val components: ComponentsApi) {
        suspend fun get(componentId: String): JSONObject = components.permissions(componentId)
        suspend fun decide(componentId: String, permission: String, decision: String): JSONObject = components.permissionDecision(componentId, permission, decision)
    }

    class CredentialsApi(private val components: ComponentsApi) {
        suspend fun get(componentId: String): JSONObject = components.credentials(componentId)
        suspend fun decide(componentId: String, credentialRef: String, decision: String): JSONObject = components.credentialDecision(componentId, credentialRef, decision)
    }

    class BaseSessionsApi(private val hostBridge: ClientHostBridge) {
        suspend fun createAgent(body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/base/sessions/agent", body)
        /**
         * Both filters default to empty strings and are always handed to queryPath as two name and
         * value pairs in this order; whether empty values reach the request is decided by
         * queryPath.
         */
        suspend fun list(sourceComponentId: String = "", componentSessionRole: String = ""): JSONObject = hostBridge.invoke(
            "GET",
            queryPath("/api/base/sessions", "sourceComponentId", sourceComponentId, "componentSessionRole", componentSessionRole)
        )
        suspend fun get(sessionId: String): JSONObject = hostBridge.invoke("GET", "/api/base/sessions/${pathSegmentEncode(sessionId)}")
        suspend fun close(sessionId: String): JSONObject = hostBridge.invoke("POST", "/api/base/sessions/${pathSegmentEncode(sessionId)}/close", JSONObject())
        suspend fun delete(sessionId: String): JSONObject = hostBridge.invoke("DELETE", "/api/base/sessions/${pathSegmentEncode(sessionId)}")
        suspend fun files(sessionId: String): JSONObject = hostBridge.invoke("GET", "/api/base/sessions/${pathSegmentEncode(sessionId)}/files")
        /**
         * The caller's body is forwarded as is, so its field names must match what the host
         * expects for session file uploads.
         */
        suspend fun uploadFile(sessionId: String, body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/base/sessions/${pathSegmentEncode(sessionId)}/files", body)
        suspend fun getFile(sessionId: String, fileId: String): JSONObject = hostBridge.invoke("GET", "/api/base/sessions/${pathSegmentEncode(sessionId)}/files/${pathSegmentEncode(fileId)}")
        suspend fun deleteFile(sessionId: String, fileId: String): JSONObject = hostBridge.invoke("DELETE", "/api/base/sessions/${pathSegmentEncode(sessionId)}/files/${pathSegmentEncode(fileId)}")
        /**
         * Messages to agents are posted per session, with the session id encoded into the path and
         * the message content left entirely to the caller's body.
         */
        suspend fun sendAgentsMessage(sessionId: String, body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/base/sessions/${pathSegmentEncode(sessionId)}/messages/agents", body)
    }

    class BaseFilesApi(private val hostBridge: ClientHostBridge) {
        suspend fun list(): JSONObject = hostBridge.invoke("GET", "/api/base/files")
        suspend fun upload(body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/base/files", body)
        /**
         * Chunked uploads use their own endpoint; any ordering or reassembly of chunks depends on
         * the fields the caller puts in each body.
         */
        suspend fun uploadChunk(body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/base/files/chunks", body)
        suspend fun get(fileId: String): JSONObject = hostBridge.invoke("GET", "/api/base/files/${pathSegmentEncode(fileId)}")
        suspend fun delete(fileId: String): JSONObject = hostBridge.invoke("DELETE", "/api/base/files/${pathSegmentEncode(fileId)}")
    }

    class BaseCredentialsApi(private val hostBridge: ClientHostBridge) {
        suspend fun list(): JSONObject = hostBridge.invoke("GET", "/api/base/credentials")
        suspend fun create(body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/base/credentials", body)
        suspend fun get(credentialId: String): JSONObject = hostBridge.invoke("GET", "/api/base/credentials/${pathSegmentEncode(credentialId)}")
        /**
         * Update is the only credential write that uses PUT, targeting the encoded credential id
         * with the caller's body.
         */
        suspend fun update(credentialId: String, body: JSONObject): JSONObject = hostBridge.invoke("PUT", "/api/base/credentials/${pathSegmentEncode(credentialId)}", body)
        suspend fun delete(credentialId: String): JSONObject = hostBridge.invoke("DELETE", "/api/base/credentials/${pathSegmentEncode(credentialId)}")
    }

    class BaseRelayApi(private val hostBridge: ClientHostBridge) {
        suspend fun members(): JSONObject = hostBridge.invoke("GET", "/api/base/relay/members")
        /**
         * The target device id travels in the JSON body rather than the path, and the removal is a
         * POST to a fixed route, not a DELETE.
         */
        suspend fun removeMember(targetDeviceId: String): JSONObject =
            hostBridge.invoke("POST", "/api/base/relay/members/remove", JSONObject().put("targetDeviceId", targetDeviceId))
    }

    class AgentsApi(private val hostBridge: ClientHostBridge) {
        suspend fun status(): JSONObject = hostBridge.invoke("GET", "/api/agents/status")
        suspend fun capabilities(): JSONObject = hostBridge.invoke("GET", "/api/agents/capabilities")
        suspend fun controls(): JSONObject = hostBridge.invoke("GET", "/api/agents/controls")
        /**
         * The control id is encoded into the path and the caller's body is forwarded as the
         * invocation payload.
         */
        suspend fun invokeControl(controlId: String, body: JSONObject): JSONObject = hostBridge.invoke("POST", "/api/agents/controls/${pathSegmentEncode(controlId)}/invoke", body)
    }

    /**
     * Paths given here go to the bridge verbatim, with no segment encoding or query building, so
     * callers must pass a complete path with any encoding and query string already applied.
     */
    class PublicApi(private val hostBridge: ClientHostBridge) {
        suspend fun get(apiPath: String): JSONObject = hostBridge.invoke("GET", apiPath)
        suspend fun post(apiPath: String, body: JSONObject): JSONObject = hostBridge.invoke("POST", apiPath, body)
        suspend fun put(apiPath: String, body: JSONObject): JSONObject = hostBridge.invoke("PUT", apiPath, body)
        suspend fun delete(apiPath: String): JSONObject = hostBridge.invoke("DELETE", apiPath)
    }
}
