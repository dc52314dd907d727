/*
 * Covers the public calls that no screen makes. RecordingBridge logs each ClientHostBridge call as
 * "method path body", so the ClientApis routes and their percent-encoding can be compared line by
 * line. The real Android bridge runs against a StandInServer, with an OkHttp interceptor recording
 * responses, to check refused paths and the mapping of errors. Relay frames are checked against
 * RelayMessageSchemas, and CounterPanel is mounted in ExtensionPanelActionRuntime to follow mount,
 * read, invoke and unmount.
 */
package com.obtabex.android

import com.obtabex.android.stubs.StandInServer
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The public calls no screen makes: ClientApis, the relay message schemas, the panel action runtime. */
// In the sandbox: OkHttp outside it would load conscrypt against the plain android.os.Build and break later sandboxed tests.
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    /**
     * listOfNotNull drops a null body, so a call without one logs as just "method path"; every
     * call answers empty JSON, and onEvent registers nothing and returns a no-op.
     */
    private class RecordingBridge : ClientHostBridge {
        val calls = mutableListOf<String>()
        override suspend fun invoke(method: String, path: String, body: JSONObject?): JSONObject {
            calls += listOfNotNull(method, path, body).joinToString(" ")
            return JSONObject()
        }
        override fun onEvent(handler: (JSONObject) -> Unit): () -> Unit = {}
    }

    @Test
    fun clientApisCallTheirRoutesWithMethodEncodedPathAndBody() {
        val bridge = RecordingBridge()
        val apis = ClientApis(bridge)
        val b = JSONObject().put("k", "v")
        // The id contains a space and a slash, so the expected paths show them as %20 and %2F;
        // "f+1" shows '+' encoded as %2B.
        val id = "s 1/2"
        runBlocking {
            with(apis.baseSessions) {
                // A blank role or an empty source id adds no query parameter, so only the
                // non-blank one appears in the path.
                createAgent(b); list(); list("comp/1", " "); list("", "main role"); get(id); close(id); delete(id); files(id)
                uploadFile(id, b); getFile(id, "f+1"); deleteFile(id, "f+1"); sendAgentsMessage(id, b)
            }
            with(apis.baseCredentials) { list(); create(b); get("c/1"); update("c/1", b); delete("c/1") }
            apis.baseRelay.members(); apis.baseRelay.removeMember("dev 2")
            with(apis.agents) { status(); capabilities(); controls(); invokeControl("stop all", b) }
        }
        // close posts an empty JSON body although it takes none, and removeMember sends its id
        // wrapped in targetDeviceId.
        assertEquals(
            """
            POST /api/base/sessions/agent {"k":"v"}
            GET /api/base/sessions
            GET /api/base/sessions?sourceComponentId=comp%2F1
            GET /api/base/sessions?componentSessionRole=main%20role
            GET /api/base/sessions/s%201%2F2
            POST /api/base/sessions/s%201%2F2/close {}
            DELETE /api/base/sessions/s%201%2F2
            GET /api/base/sessions/s%201%2F2/files
            POST /api/base/sessions/s%201%2F2/files {"k":"v"}
            GET /api/base/sessions/s%201%2F2/files/f%2B1
            DELETE /api/base/sessions/s%201%2F2/files/f%2B1
            POST /api/base/sessions/s%201%2F2/messages/agents {"k":"v"}
            GET /api/base/credentials
            POST /api/base/credentials {"k":"v"}
            GET /api/base/credentials/c%2F1
            PUT /api/base/credentials/c%2F1 {"k":"v"}
            DELETE /api/base/credentials/c%2F1
            GET /api/base/relay/members
            POST /api/base/relay/members/remove {"targetDeviceId":"dev 2"}
            GET /api/agents/status
            GET /api/agents/capabilities
            GET /api/agents/controls
            POST /api/agents/controls/stop%20all/invoke {"k":"v"}
            """.trimIndent().lines(),
            bridge.calls,
        )
    }

    @Test
    fun androidBridgeRefusesNonApiPathsUnsentAndTurnsBaseErrorsIntoBaseApiException() {
        val server = StandInServer().start()
        val answers = mutableListOf<String>()
        // Peeks at most 4096 bytes of each response, so answers grows only for requests that
        // reached the server.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(chain.request()).also { answers += it.peekBody(4096).string() } }
            .build()
        val apis = androidClientApis(client, server.baseUrl, false, ConcurrentHashMap(), null, null)
        try {
            // Returns the message of the IOException that the bridge throws.
            fun refused(path: String) = assertThrows(IOException::class.java) { runBlocking { apis.publicApi.get(path) } }.message
            assertEquals("Host Bridge only allows public /api/** paths", refused("/apix/health"))
            // A query holding a full URL and a path with a backslash are both rejected as not
            // relative.
            assertEquals("Host Bridge path must be relative", refused("/api/health?next=http://elsewhere"))
            assertEquals("Host Bridge path must be relative", refused("/api/a\\b"))
            // None of the three refused paths was ever sent.
            assertEquals(0, answers.size)
            // Spaces around the path are trimmed before the request goes out.
            assertEquals("ok", runBlocking { apis.publicApi.get(" /api/health ") }.getString("status"))
            val error = assertThrows(BaseApiException::class.java) { runBlocking { apis.agents.status() } }.apiError
            val sent = JSONObject(answers.last())
            assertEquals(listOf(404, sent.getString("code"), sent.getString("correlationId"), "not found: GET /api/agents/status"),
                listOf(error.status, error.code, error.correlationId, error.reason))
        } finally {
            server.stop()
        }
    }

    @Test
    fun relaySchemasPassValidFramesAndNameEachFault() {
        // Looks up the schema by the frame's own type and returns its list of faults, which is
        // empty for a valid frame.
        fun check(frame: String) = JSONObject(frame).let { RelayMessageSchemas.forType(it.getString("type"))!!.validate(it) }
        listOf(
            """{"type":"relay.request","requestId":"r1","method":"GET","path":"/api/health","targetBaseId":"b","body":{}}""",
            """{"type":"relay.response","requestId":"r1","status":200,"body":[],"error":""}""",
            """{"type":"relay.presence","room":"room-1","members":[]}""",
            """{"type":"session.transcript","sessionId":"s1","dirty":true}""",
            """{"type":"session.error","message":"gone"}""",
            """{"type":"component.permission.changed","componentId":"c1","decision":"allow"}""",
            """{"type":"grab-ai.component.permission-runtime.v1","componentId":"c1"}""",
        ).forEach { assertEquals(it, emptyList<String>(), check(it)) }
        assertNull(RelayMessageSchemas.forType("relay.other"))
        assertEquals(listOf("relay.request.requestId is required", "relay.request.body must be OBJECT"),
            check("""{"type":"relay.request","method":"GET","path":"/api","body":[]}"""))
        assertEquals(listOf("relay.response.status must be INT", "relay.response.baseId is required"),
            check("""{"type":"relay.response","requestId":"r1","status":"200","baseId":null}"""))
        assertEquals(listOf("relay.request.type expected relay.request but was relay.response"),
            RelayMessageSchemas.REQUEST.validate(JSONObject("""{"type":"relay.response","requestId":"r","method":"GET","path":"/api"}""")))

        val member = """{"sessionId":"p","deviceId":"d","deviceName":"n","role":"base","admin":true,"online":true}"""
        val members = RelayMessageSchemas.PRESENCE_MEMBER
        assertEquals(emptyList<String>(), members.validateAll(JSONArray("[$member]")))
        // An empty members array is a fault in itself.
        assertEquals(listOf("relay.presence.members[] array is empty"), members.validateAll(JSONArray()))
        assertEquals(
            listOf("relay.presence.members[].role is required at index 1", "relay.presence.members[].admin must be BOOLEAN at index 1",
                "relay.presence.members[][2] must be object"),
            members.validateAll(JSONArray("""[$member, {"sessionId":"p","deviceId":"d","deviceName":"n","admin":"yes","online":true}, "x"]""")),
        )
    }

    /**
     * The runtime calls handleAction and content on this plain class; check throws on any action
     * other than "add", and "step" is parsed as an Int, so "2" adds 2.
     */
    class CounterPanel {
        var count = 0
        fun handleAction(actionId: String, values: Map<String, String>) {
            check(actionId == "add") { "unknown action $actionId" }
            count += values["step"].orEmpty().toInt()
        }
        fun content(): JSONObject = JSONObject()
            .put("schema", EXTENSION_PANEL_CONTENT_SCHEMA)
            .put("message", "count $count")
            .put("sections", JSONArray().put(JSONObject()
                .put("rows", JSONArray().put(JSONObject().put("label", "Count").put("value", "$count")))
                .put("actions", JSONArray().put(JSONObject().put("id", "add")))))
    }

    @Test
    fun panelRuntimeMountsReadsInvokesAndUnmounts() {
        val runtime = ExtensionPanelActionRuntime()
        // The id " counter " is trimmed on mount, so both "counter" and "counter " reach this
        // panel.
        runtime.mount(" counter ", CounterPanel())
        val state = runtime.readState("counter")!!
        assertEquals(listOf("mounted", "count 0", "add"), listOf(state.status, state.message, state.contentDocument!!.sections[0].actions[0].id))
        val done = runtime.invokeAction("counter", "add", mapOf("step" to "2"))!!
        // invokedMethod names the panel method that was called.
        assertEquals(listOf(true, "count 2", "handleAction"), listOf(done.success, done.message, done.invokedMethod))
        assertEquals("2", runtime.readContent("counter")!!.sections[0].rows[0].value)
        val failed = runtime.invokeAction("counter", "drop", emptyMap())!!
        // When handleAction throws, the state becomes "error", the message gains the prefix "Panel
        // action failed: " and no content document is given.
        assertEquals(listOf("error", "Panel action failed: unknown action drop", null), listOf(failed.status, failed.message, failed.contentDocument))
        runtime.unmount("counter ")
        // After unmounting, reads and invokes return null and no panel ids remain.
        assertEquals(listOf(null, null, emptyList<String>()),
            listOf(runtime.readState("counter"), runtime.invokeAction("counter", "add", emptyMap()), runtime.mountedPanelIds()))
    }
}
