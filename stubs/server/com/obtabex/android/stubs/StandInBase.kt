// Stand-in for the Base, the paired computer's agent service behind /api/**: its sessions and its
// health, kept in memory. The CLI agent in each session is a plain stand-in that answers every
// input with one line computed from it ("echo: <text>"). The same Base answers direct HTTP calls
// and relay.request envelopes (see StandInServer). Its components and audit log are kept by
// StandInComponents.
package com.obtabex.android.stubs

import java.time.Instant
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class StandInReply(val status: Int, val body: JSONObject)

class StandInBase(
    val baseId: String,
    val baseName: String,
    private val room: String,
    /** Called with the session id each time a session's transcript or status changes. */
    private val onTranscript: (String) -> Unit,
) {
    private class Session(
        val id: String,
        val name: String,
        val workspaceId: String,
        val cli: String,
        val outputMode: String,
        val retainedWorkspace: Boolean,
        val restartIntervalMinutes: Int,
        val createdAt: String,
    ) {
        var status = "RUNNING"
        val inputs = mutableListOf<String>()
        val events = mutableListOf<String>()
    }

    private val sessions = linkedMapOf<String, Session>()
    private val files = StandInFiles(sessions::containsKey)

    /** Where the Base's component events go (StandInServer sends them on its sockets). */
    var onComponentEvent: (JSONObject) -> Unit = {}
    private val components = StandInComponents(baseId, { onComponentEvent(it) })

    /** One call to the API routes; transport is "direct" or "relay", as the call came in. */
    @Synchronized
    fun handle(method: String, path: String, body: JSONObject?, transport: String): StandInReply {
        val segments = "http://base$path".toHttpUrlOrNull()?.pathSegments
            ?: return StandInReply(400, error("bad path: $path"))
        files.handle(method, segments, body, transport)?.let { return it }
        val session = segments.getOrNull(2)?.let(sessions::get)
        val action = segments.getOrNull(3)
        return when {
            method == "GET" && segments == listOf("api", "health") -> ok(health(transport))
            segments.getOrNull(1) == "components" || segments.take(3) == listOf("api", "base", "audit") -> components.handle(method, path, body)
            segments.take(2) != listOf("api", "sessions") -> StandInReply(404, error("not found: $method $path"))
            segments.size == 2 && method == "GET" -> ok(JSONObject().put("items", JSONArray(sessions.values.map(::record))))
            segments.size == 2 && method == "POST" -> ok(record(create(body ?: JSONObject())))
            session == null -> StandInReply(404, error("session not found: ${segments[2]}"))
            segments.size == 3 && method == "DELETE" -> ok(record(session.also { sessions.remove(it.id) }))
            segments.size != 4 -> StandInReply(404, error("not found: $method $path"))
            method == "GET" && action == "view" -> ok(view(session))
            method == "POST" && action == "start" -> changed(session.apply { status = "RUNNING" })
            method == "POST" && action == "kill" -> changed(session.apply { status = "KILLED" })
            method == "POST" && action == "input" && session.status != "RUNNING" ->
                StandInReply(409, error("session not running: ${session.status}"))
            method == "POST" && action == "input" -> {
                val text = body?.optString("text").orEmpty()
                session.inputs += text
                session.events += "> $text"
                session.events += cliAgentAnswer(text)
                changed(session)
            }
            else -> StandInReply(404, error("not found: $method $path"))
        }.also { reply ->
            // A Base's error answer carries a code and a correlation id beside its message.
            if (reply.status >= 400) {
                reply.body.put("code", mapOf(400 to "bad_request", 409 to "conflict")[reply.status] ?: "not_found")
                    .put("correlationId", UUID.randomUUID().toString())
            }
        }
    }

    private fun create(body: JSONObject): Session {
        val cli = body.optString("cli").ifBlank { "codex" }
        val session = Session(
            id = UUID.randomUUID().toString(),
            name = body.optString("name").trim().ifBlank { cli },
            workspaceId = body.optString("workspaceId"),
            cli = cli,
            outputMode = body.optString("outputMode").ifBlank { "result_only" },
            retainedWorkspace = body.optBoolean("retainedWorkspace", false),
            restartIntervalMinutes = body.optInt("restartIntervalMinutes", 0),
            createdAt = Instant.now().toString(),
        )
        sessions[session.id] = session
        return session
    }

    private fun changed(session: Session): StandInReply {
        onTranscript(session.id)
        return ok(record(session))
    }

    private fun record(session: Session): JSONObject =
        JSONObject()
            .put("id", session.id)
            .put("name", session.name)
            .put("workspaceId", session.workspaceId)
            .put("cli", session.cli)
            .put("outputMode", session.outputMode)
            .put("status", session.status)
            .put("createdAt", session.createdAt)
            .put("retainedWorkspace", session.retainedWorkspace)
            .put("restartIntervalMinutes", session.restartIntervalMinutes)
            .put("baseId", baseId)
            .put("baseName", baseName)

    private fun view(session: Session): JSONObject =
        JSONObject()
            .put("sessionId", session.id)
            .put("cli", session.cli)
            .put("outputMode", session.outputMode)
            .put("lifecycleStatus", session.status)
            .put("detectedState", if (session.status == "RUNNING") "idle" else session.status)
            .put("recentInputs", JSONArray(session.inputs))
            .put("recentEvents", JSONArray(session.events))

    private fun health(transport: String): JSONObject =
        JSONObject()
            .put("status", "ok")
            .put("service", "Base")
            .put("version", "0.3.0")
            .put("time", Instant.now().toString())
            .put("transport", transport)
            .put("relay", JSONObject().put("connected", true).put("room", room).put("deviceId", baseId))
            .put("agents", JSONObject().put("status", "ready"))

    /** The stand-in CLI agent: one reply line per input. */
    private fun cliAgentAnswer(text: String): String = "echo: ${text.trim()}"

    private fun ok(body: JSONObject) = StandInReply(200, body)

    private fun error(message: String) = JSONObject().put("error", message)
}
