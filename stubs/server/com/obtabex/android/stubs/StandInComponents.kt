// Stand-in for the Base's components, kept in memory: the remote catalog (read from
// remote-components.json beside this file: components with their versions and a manifest declaring
// panels, permissions and credentials), remote search, detail, versions, download and install into
// the Base; the Base's catalog (every component it holds) and registry (the installed ones), each
// component's manifest, lifecycle (install, load, unload, update, rollback, uninstall in three
// modes, delete), permission and credential decisions, and the Base audit log, to which every
// action appends an event. A permission decision is also sent as a component.permission.changed
// frame through onEvent.
package com.obtabex.android.stubs

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves component routes from memory: handle sends audit queries, remote-catalog calls and
 * catalog or registry listings to their own builders, and any other path to the component named in
 * its third segment, which exists only after a remote download or install has put it in the
 * components map. Lifecycle actions and permission or credential decisions change flags on that
 * Component and append an audit event. record derives lifecycleState from those flags in a fixed
 * order, MISSING before STAGED, DISABLED, LOADED and UNLOADED.
 */
class StandInComponents(
    private val baseId: String,
    private val onEvent: (JSONObject) -> Unit,
    catalogFile: File = File("stubs/server/com/obtabex/android/stubs/remote-components.json"),
) {
    private class Component(val remote: JSONObject, var version: String) {
        val id: String = remote.getString("componentId")
        val previousVersions = mutableListOf<String>()
        var installed = false
        var loaded = false
        var disabled = false
        var missing = false
        val permissions = linkedMapOf<String, String>()
        val delegations = linkedMapOf<String, String>()
    }

    private val remote: List<JSONObject> = JSONArray(catalogFile.readText()).let { array ->
        (0 until array.length()).map(array::getJSONObject)
    }
    private val components = linkedMapOf<String, Component>()
    private val audit = mutableListOf<JSONObject>()

    /** One call to a route under /api/components or to /api/base/audit/events. */
    fun handle(method: String, path: String, body: JSONObject?): StandInReply {
        val url = "http://base$path".toHttpUrlOrNull() ?: return fail(400, "bad path: $path")
        val s = url.pathSegments
        if (s.take(3) == listOf("api", "base", "audit")) return ok(auditEvents(url.queryParameter("componentId").orEmpty(), url.queryParameter("limit")?.toIntOrNull() ?: 50))
        if (s.getOrNull(2) == "remote") return remoteRoute(method, s.drop(3), url.queryParameter("q").orEmpty(), body)
        return when {
            method == "GET" && s.size == 3 && s[2] == "catalog" -> ok(JSONObject().put("items", JSONArray(components.values.map(::record))))
            method == "GET" && s.size == 3 && s[2] == "registry" ->
                ok(JSONObject().put("components", JSONArray(components.values.filter { it.installed || it.missing }.map(::record))))
            else -> {
                val component = s.getOrNull(2)?.let(components::get) ?: return fail(404, "component not found: ${s.getOrNull(2)}")
                componentRoute(method, component, s.drop(3), body ?: JSONObject())
            }
        }
    }

    private fun remoteRoute(method: String, s: List<String>, query: String, body: JSONObject?): StandInReply {
        if (method == "GET" && s == listOf("catalog")) return ok(JSONObject().put("items", JSONArray(remote.map(::remoteRecord))))
        if (method == "GET" && s == listOf("search")) {
            val found = remote.filter { entry ->
                listOf("componentId", "displayName", "summary").any { entry.optString(it).contains(query, ignoreCase = true) }
            }
            return ok(JSONObject().put("items", JSONArray(found.map(::remoteRecord))))
        }
        val entry = remote.firstOrNull { it.getString("componentId") == s.firstOrNull() }
            ?: return fail(404, "remote component not found: ${s.firstOrNull()}")
        val versions = entry.getJSONArray("versions").let { array -> (0 until array.length()).map(array::getString) }
        return when {
            method == "GET" && s.size == 1 -> ok(remoteRecord(entry))
            method == "GET" && s.getOrNull(1) == "versions" -> ok(JSONObject().put("componentId", s[0]).put("versions", JSONArray(versions)))
            method == "POST" && s.getOrNull(1) in listOf("download", "install") -> {
                val asked = body?.optString("version").orEmpty().ifBlank { "latest" }
                val version = if (asked == "latest") versions.first() else asked
                if (version !in versions) return fail(404, "version not found: ${s[0]} $version")
                val component = components.getOrPut(s[0]) { Component(entry, version) }
                if (component.version != version) {
                    component.previousVersions += component.version
                    component.version = version
                }
                val install = s[1] == "install"
                if (install) component.apply { installed = true; missing = false; disabled = false }
                appendAudit(component, "remote.${s[1]}", JSONObject().put("version", version))
                ok(
                    JSONObject()
                        .put("componentId", component.id)
                        .put("version", version)
                        .put("staged", !install)
                        .put("installed", component.installed)
                        .put("artifact", artifact(component.id, version))
                        .put("verification", JSONObject().put("status", "verified"))
                        .put("trustDecision", "trusted")
                )
            }
            else -> fail(404, "not found: $method ${s.joinToString("/")}")
        }
    }

    private fun componentRoute(method: String, c: Component, s: List<String>, body: JSONObject): StandInReply {
        val latest = c.remote.getJSONArray("versions").getString(0)
        val action = s.firstOrNull()
        if (method == "GET") {
            return when (action) {
                null -> ok(record(c))
                "manifest" -> ok(manifest(c))
                "permissions" -> ok(permissionsView(c))
                "credentials" -> ok(credentialsView(c))
                else -> fail(404, "not found: GET ${c.id}/$action")
            }
        }
        val refusal = when {
            method == "DELETE" && action == null -> if (c.installed) "uninstall ${c.id} before deleting it" else null
            method != "POST" -> "not found: $method ${c.id}"
            action == "install" -> null
            !c.installed && action in listOf("load", "unload", "update", "rollback", "uninstall") -> "component not installed: ${c.id}"
            action == "update" && c.version == latest -> "no update available: ${c.id} ${c.version}"
            action == "rollback" && c.previousVersions.isEmpty() -> "no earlier version: ${c.id}"
            action == "uninstall" && body.optString("mode") !in UNINSTALL_MODES -> "unknown uninstall mode: ${body.optString("mode")}"
            else -> null
        }
        if (refusal != null) return fail(if (refusal.startsWith("not found")) 404 else 409, refusal)
        when (action) {
            null -> components.remove(c.id)
            "install" -> c.apply { installed = true; missing = false; disabled = false }
            "load" -> c.apply { loaded = true; disabled = false }
            "unload" -> c.loaded = false
            "update" -> c.apply { previousVersions += version; version = latest }
            "rollback" -> c.version = c.previousVersions.removeAt(c.previousVersions.lastIndex)
            "uninstall" -> when (body.optString("mode")) {
                "disable_only" -> c.apply { loaded = false; disabled = true }
                "remove_package_keep_data" -> c.apply { installed = false; loaded = false; missing = true }
                else -> c.apply { installed = false; loaded = false; missing = false; permissions.clear(); delegations.clear() }
            }
            "permissions" -> return decidePermission(c, s.getOrNull(1).orEmpty(), body.optString("decision"))
            "credentials" -> return decideCredential(c, body.optString("credentialRef"), body.optString("decision"))
            else -> return fail(404, "not found: POST ${c.id}/$action")
        }
        appendAudit(c, "component.${action ?: "delete"}", JSONObject().put("version", c.version).putOpt("mode", body.optString("mode").ifBlank { null }))
        return ok(record(c))
    }

    private fun decidePermission(c: Component, permission: String, decision: String): StandInReply {
        if (declared(c, "permissions").none { it.getString("permission") == permission }) {
            return fail(404, "permission not declared: ${c.id} $permission")
        }
        val authorization = authorization(decision) ?: return fail(400, "decision must be grant or deny: $decision")
        val previous = c.permissions.put(permission, authorization) ?: "not_granted"
        appendAudit(c, "permission.decision", JSONObject().put("permission", permission).put("decision", authorization))
        onEvent(
            JSONObject()
                .put("type", "component.permission.changed")
                .put("baseId", baseId)
                .put("componentId", c.id)
                .put("permission", permission)
                .put("decision", authorization)
                .put("previousDecision", previous)
                .put("operation", "permission.decision")
                .put("updatedAt", Instant.now().toString())
        )
        return ok(permissionsView(c))
    }

    private fun decideCredential(c: Component, credentialRef: String, decision: String): StandInReply {
        if (credentialRef.isBlank()) return fail(400, "credentialRef is required")
        val authorization = authorization(decision) ?: return fail(400, "decision must be grant or deny: $decision")
        c.delegations[credentialRef] = authorization
        appendAudit(c, "credential.decision", JSONObject().put("credentialRef", credentialRef).put("decision", authorization))
        return ok(credentialsView(c))
    }

    private fun authorization(decision: String): String? = when (decision) {
        "grant" -> "granted"
        "deny" -> "denied"
        else -> null
    }

    /** granted when every one is granted, partially_granted when some are, denied when any is denied. */
    private fun overall(declared: Int, decisions: Collection<String>): String = when {
        declared > 0 && decisions.count { it == "granted" } >= declared -> "granted"
        "granted" in decisions -> "partially_granted"
        "denied" in decisions -> "denied"
        else -> "not_granted"
    }

    private fun declared(c: Component, key: String): List<JSONObject> =
        c.remote.getJSONObject("manifest").getJSONArray(key).let { array -> (0 until array.length()).map(array::getJSONObject) }

    private fun permissionsView(c: Component): JSONObject {
        val items = declared(c, "permissions").map { item ->
            JSONObject(item.toString()).put("authorization", c.permissions[item.getString("permission")] ?: "not_granted")
        }
        return JSONObject()
            .put("componentId", c.id)
            .put("schema", "component.permissions.v1")
            .put("declared", items.isNotEmpty())
            .put("authorization", overall(items.size, c.permissions.values))
            .put("defaultDecision", "deny")
            .put("items", JSONArray(items))
            .put("riskLevels", JSONObject(items.groupingBy { it.getString("riskLevel") }.eachCount()))
    }

    private fun credentialsView(c: Component): JSONObject {
        val declarations = declared(c, "credentials")
        val delegations = c.delegations.map { (ref, authorization) ->
            JSONObject()
                .put("credentialRef", ref)
                .put("kind", declarations.firstOrNull { it.getString("kind") == ref }?.getString("kind").orEmpty())
                .put("authorization", authorization)
        }
        return JSONObject()
            .put("componentId", c.id)
            .put("schema", "component.credentials.v1")
            .put("declared", declarations.isNotEmpty())
            .put("authorization", overall(declarations.size, c.delegations.values))
            .put("defaultDecision", "deny")
            .put("declarations", JSONArray(declarations))
            .put("delegations", JSONArray(delegations))
    }

    private fun manifest(c: Component): JSONObject {
        val declaredManifest = c.remote.getJSONObject("manifest")
        return JSONObject(declaredManifest.toString())
            .put("schema", "component.manifest.v1")
            .put("componentId", c.id)
            .put("displayName", c.remote.getString("displayName"))
            .put("version", c.version)
            .put("summary", c.remote.optString("summary"))
            .put("publisher", JSONObject().put("displayName", c.remote.optString("publisher")))
    }

    private fun record(c: Component): JSONObject =
        JSONObject()
            .put("componentId", c.id)
            .put("displayName", c.remote.getString("displayName"))
            .put("version", c.version)
            .put("source", "remote")
            .put(
                "lifecycleState",
                when {
                    c.missing -> "MISSING"
                    !c.installed -> "STAGED"
                    c.disabled -> "DISABLED"
                    c.loaded -> "LOADED"
                    else -> "UNLOADED"
                },
            )
            .put("installed", c.installed)
            .put("loaded", c.loaded)
            .put("missing", c.missing)
            .put("updateAvailable", c.version != c.remote.getJSONArray("versions").getString(0))
            .put("permissions", permissionsView(c))
            .put("manifest", manifest(c))

    private fun remoteRecord(entry: JSONObject): JSONObject {
        val versions = entry.getJSONArray("versions")
        val permissions = entry.getJSONObject("manifest").getJSONArray("permissions")
        return JSONObject()
            .put("componentId", entry.getString("componentId"))
            .put("displayName", entry.getString("displayName"))
            .put("summary", entry.optString("summary"))
            .put("publisher", JSONObject().put("displayName", entry.optString("publisher")))
            .put("latestVersion", versions.getString(0))
            .put("versions", versions)
            .put("hostCompatibility", JSONObject().put("status", "compatible"))
            .put("permissions", JSONObject().put("items", permissions))
            .put("trust", JSONObject().put("signatureStatus", "verified").put("decision", "trusted").put("policy", "stand-in"))
            .put("changelog", entry.optString("changelog"))
            .put("artifact", artifact(entry.getString("componentId"), versions.getString(0)))
    }

    /** The package of a version: its bytes are its id and version, and its hash is computed from them. */
    private fun artifact(componentId: String, version: String): JSONObject {
        val bytes = "$componentId@$version".toByteArray()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject()
            .put("archiveSha256", sha256)
            .put("archiveSizeBytes", bytes.size)
            .put("archiveContentType", "application/zip")
    }

    private fun appendAudit(c: Component, operation: String, detail: JSONObject) {
        audit += JSONObject(detail.toString())
            .put("schema", "base.audit.event.v1")
            .put("eventId", UUID.randomUUID().toString())
            .put("timestamp", Instant.now().toString())
            .put("componentId", c.id)
            .put("operation", operation)
            .put("status", 200)
            .put("actorRole", "client")
    }

    private fun auditEvents(componentId: String, limit: Int): JSONObject {
        val matching = audit.filter { componentId.isBlank() || it.getString("componentId") == componentId }.asReversed()
        val events = matching.take(limit)
        return JSONObject()
            .put("componentId", componentId)
            .put("schema", "base.audit.query.v1")
            .put("limit", limit)
            .put("offset", 0)
            .put("total", matching.size)
            .put("returned", events.size)
            .put("nextOffset", events.size)
            .put("events", JSONArray(events))
    }

    private fun ok(body: JSONObject) = StandInReply(200, body)

    private fun fail(status: Int, message: String) = StandInReply(status, JSONObject().put("error", message))

    private companion object {
        val UNINSTALL_MODES = listOf("disable_only", "remove_package_keep_data", "remove_package_and_data")
    }
}
