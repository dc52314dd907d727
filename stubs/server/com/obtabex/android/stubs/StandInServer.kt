// Stand-in for the two servers the app talks to, in one mockwebserver on 127.0.0.1 at the port of
// its settings: the Base's service (HTTP /api/** answered by StandInBase, and its direct WebSocket
// at "/", which carries session.transcript frames), and the Relay server (its room WebSocket at
// /relay/ws carrying relay.presence, relay.request / relay.response and session.transcript, and
// HTTP GET /api/rooms/summary, and its download cache at /relay/files/{cacheId}). The Relay has one
// room, and the stand-in Base is always in it (with more Bases, each with its own sessions, and
// other devices of the room when its settings ask: see StandInRelay.kt, which also answers the
// Bases' relay member routes).
package com.obtabex.android.stubs

import java.io.IOException
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings come from the constructor, each defaulting to a system property (standin.host,
 * standin.port, standin.relay.token, standin.relay.pairToken, standin.relay.room, standin.base.id,
 * standin.base.name, standin.relay.bases, standin.relay.devices). Port 0 takes a free port; read it
 * back from baseUrl / relayUrl after start().
 * A relay client joining with the token is a room admin; one joining with the pair token is not.
 */
class StandInServer(
    private val host: String = System.getProperty("standin.host", "127.0.0.1"),
    private val port: Int = Integer.getInteger("standin.port", 0),
    val token: String = System.getProperty("standin.relay.token", "relay-token"),
    val pairToken: String = System.getProperty("standin.relay.pairToken", "pair-token"),
    val room: String = System.getProperty("standin.relay.room", "room-1"),
    baseId: String = System.getProperty("standin.base.id", "base-1"),
    baseName: String = System.getProperty("standin.base.name", "Stand-in Base"),
    baseCount: Int = Integer.getInteger("standin.relay.bases", 1),
    deviceNames: List<String> = System.getProperty("standin.relay.devices", "").split(',').map(String::trim).filter(String::isNotEmpty),
) {
    private class RelayClient(val socket: WebSocket, val member: JSONObject)

    private val server = MockWebServer()
    private val directSockets = CopyOnWriteArrayList<WebSocket>()
    private val relayClients = CopyOnWriteArrayList<RelayClient>()
    val base = StandInBase(baseId, baseName, room, ::sendTranscript)
    init { base.onComponentEvent = { frame -> sendFrame(frame.toString()) } }
    val bases = listOf(base) + (2..baseCount).map { StandInBase("base-$it", "$baseName $it", room) { id -> sendTranscript(id, "base-$it") } }
    private val relay = StandInRelay(bases, deviceNames)
    private val relayCache = StandInRelayCache()

    val baseUrl: String get() = "http://$host:${server.port}"
    val relayUrl: String get() = "ws://$host:${server.port}/relay/ws"

    fun start(): StandInServer {
        server.dispatcher = Routes()
        server.start(InetAddress.getByName(host), port)
        return this
    }

    fun stop() {
        server.shutdown()
    }

    /** Drops every relay client's connection with no close handshake, as a Relay that restarts does. */
    fun dropRelayClients() {
        relayClients.forEach { (it.socket as RealWebSocket).failWebSocket(IOException("relay restarting"), null) }
    }

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return reply(StandInReply(400, JSONObject().put("error", "bad request")))
            val upgrade = request.getHeader("Upgrade").equals("websocket", ignoreCase = true)
            return when {
                upgrade && url.encodedPath == "/relay/ws" -> joinRelay(url)
                upgrade && url.encodedPath == "/" -> MockResponse().withWebSocketUpgrade(DirectListener())
                request.method == "GET" && url.encodedPath == "/api/rooms/summary" -> roomSummary(url)
                request.method == "GET" && url.encodedPath.startsWith("/relay/files/") -> relayCache.serve(url)
                else -> {
                    val text = request.body.readUtf8()
                    val body = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
                    reply(base.handle(request.method.orEmpty(), request.path.orEmpty(), body, "direct"))
                }
            }
        }
    }

    /** true: admitted as admin (token), false: admitted by the pair token, null: refused. */
    private fun admission(url: HttpUrl): Boolean? = when {
        url.queryParameter("token").matchesSecret(token) -> true
        url.queryParameter("pairToken").matchesSecret(pairToken) -> false
        else -> null
    }

    private fun String?.matchesSecret(secret: String): Boolean = !isNullOrBlank() && this == secret

    private fun joinRelay(url: HttpUrl): MockResponse {
        val admin = admission(url) ?: return reply(StandInReply(401, JSONObject().put("error", "unauthorized")))
        if (url.queryParameter("room") != room) return reply(StandInReply(404, JSONObject().put("error", "room not found")))
        val member = JSONObject()
            .put("sessionId", UUID.randomUUID().toString())
            .put("deviceId", url.queryParameter("deviceId").orEmpty())
            .put("deviceName", url.queryParameter("deviceName").orEmpty())
            .put("role", url.queryParameter("role").orEmpty())
            .put("roomRole", url.queryParameter("role").orEmpty())
            .put("appRole", url.queryParameter("appRole").orEmpty())
            .put("admin", admin)
            .put("online", true)
        return MockResponse().withWebSocketUpgrade(RelayListener(member))
    }

    private fun roomSummary(url: HttpUrl): MockResponse {
        val askedRoom = url.queryParameter("room")
        val byPairToken = askedRoom == room && url.queryParameter("pairToken").matchesSecret(pairToken)
        if (!url.queryParameter("token").matchesSecret(token) && !byPairToken) {
            return reply(StandInReply(401, JSONObject().put("error", "unauthorized")))
        }
        val rooms = JSONArray()
        if (askedRoom == null || askedRoom == room) rooms.put(relay.summary(room, members()))
        return reply(StandInReply(200, JSONObject().put("rooms", rooms)))
    }

    private fun relayResponse(request: JSONObject, from: JSONObject): JSONObject {
        val target = request.optString("targetBaseId")
        val targetBase = bases.firstOrNull { target.isBlank() || it.baseId == target }
        val method = request.optString("method").ifBlank { "GET" }
        val reply = if (targetBase != null) {
            relay.memberRoute(method, request.optString("path"), request.optJSONObject("body"), from, ::removeMember)
                ?: targetBase.handle(method, request.optString("path"), request.optJSONObject("body"), "relay")
        } else {
            StandInReply(503, JSONObject().put("error", "base offline: $target"))
        }
        return JSONObject()
            .put("type", "relay.response")
            .put("requestId", request.optString("requestId"))
            .put("status", reply.status)
            .put("body", relayCache.offload(reply.body))
            .put("baseId", target.ifBlank { base.baseId })
            .put("baseName", (targetBase ?: base).baseName)
            .apply { if (reply.status !in 200..299) put("error", reply.body.optString("error")) }
    }

    private fun sendTranscript(sessionId: String, baseId: String = base.baseId) {
        val frame = JSONObject()
            .put("type", "session.transcript")
            .put("sessionId", sessionId)
            .put("baseId", baseId)
            .put("dirty", true)
            .toString()
        directSockets.forEach { it.send(frame) }
        relayClients.forEach { it.socket.send(frame) }
    }

    /** A Base event frame, on the direct sockets and into the Relay room. */
    private fun sendFrame(frame: String) {
        directSockets.forEach { it.send(frame) }
        relayClients.forEach { it.socket.send(frame) }
    }

    /** The room's members: its Bases, its other devices, then the relay clients in the order they joined. */
    private fun members(): List<JSONObject> = relay.members + relayClients.map { it.member }

    /** Drops the device [deviceId] from the room; false for an unknown id or a Base, which stays. */
    private fun removeMember(deviceId: String): Boolean {
        val removed = relay.removeDevice(deviceId) or relayClients.filter { it.member.optString("deviceId") == deviceId }
            .onEach { relayClients.remove(it); it.socket.close(4001, "removed from room") }.isNotEmpty()
        if (removed) sendPresence()
        return removed
    }

    private fun sendPresence() {
        val frame = JSONObject()
            .put("type", "relay.presence")
            .put("room", room)
            .put("time", Instant.now().toString())
            .put("members", JSONArray(members()))
            .toString()
        relayClients.forEach { it.socket.send(frame) }
    }

    private fun leaveRelay(socket: WebSocket) {
        if (relayClients.removeIf { it.socket == socket }) sendPresence()
    }

    private inner class RelayListener(private val member: JSONObject) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            relayClients += RelayClient(webSocket, member)
            sendPresence()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (json.optString("type") == "relay.request") webSocket.send(relayResponse(json, member).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            leaveRelay(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            leaveRelay(webSocket)
        }
    }

    private inner class DirectListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            directSockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            directSockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            directSockets -= webSocket
        }
    }

    private fun reply(reply: StandInReply): MockResponse =
        MockResponse()
            .setResponseCode(reply.status)
            .setHeader("Content-Type", "application/json")
            .setBody(reply.body.toString())
}
