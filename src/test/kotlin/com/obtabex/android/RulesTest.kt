/*
 * Plain JVM checks of the app's pure rules: hashing and WebSocket URLs, pairing codes, transcript
 * merging and display text, session filtering, the per-scope memory of SessionListCoordinator,
 * mapping relay and HTTP errors, relayRequest over a scripted WebSocket, relay timeouts,
 * transcript refresh plans and remote component records. The five sessions c1 to c5 differ in CLI,
 * status, creation time (ISO text, epoch milliseconds or empty) and name, and both the filter and
 * the coordinator tests use them. relayResponses is the map that relayRequest and
 * handleRelayMessage share, and these tests also check that it is emptied.
 */
package com.obtabex.android

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Fills only id, name, cli, status and createdAt; every other field is empty.
     */
    private fun s(id: String, cli: String, status: String, createdAt: String, name: String = "") =
        SessionRecord(id, name, "", "", cli, "", status, "", "", "", "", createdAt)

    private val c1 = s("s1", "codex", "RUNNING", "2024-01-01T00:00:00Z", "Alpha")
    private val c2 = s("s2", "Claude_Code", "EXITED", "2024-01-03T00:00:00Z", "beta")
    /**
     * Its createdAt is epoch milliseconds, and the newest-first order s2, s3, s1 shows it is read
     * as a time between c1 and c2.
     */
    private val c3 = s("s3", "claude", "UNAVAILABLE", "1704153600000", "Gamma")
    private val c4 = s("s4", "opencode", "RUNNING", "2024-02-01T00:00:00Z", "Other")
    /**
     * An empty createdAt sorts last.
     */
    private val c5 = s("s5", "codex", "KILLED", "", "delta")
    private val all = listOf(c1, c2, c3, c4, c5)
    private fun q(hide: Boolean = false, cli: SessionCliFilter = SessionCliFilter.All, st: SessionStatusFilter = SessionStatusFilter.All, search: String = "") =
        SessionListQuery(hide, cli, st, search)
    private fun ids(list: List<SessionRecord>) = list.map { it.id }
    private fun visible(q: SessionListQuery, sel: String? = null) = ids(filterVisible(all, sel, q))
    private val relayResponses = ConcurrentHashMap<String, String>()

    private fun u(t: String) = SessionConversationEntryData(SessionSpeaker.User, t)
    private fun a(t: String) = SessionConversationEntryData(SessionSpeaker.Assistant, t)
    /** "A >Q" = assistant A, then user Q; "" = no entries. */
    private fun e(spec: String) = spec.split(' ').filter(String::isNotEmpty).map { if (it[0] == '>') u(it.drop(1)) else a(it) }
    /**
     * Compares transcripts written in the compact form e reads.
     */
    private fun merge(old: String, new: String) = mergeTranscriptDisplayEntries(e(old), e(new))

    @Test
    fun sha256AndWebSocketUrls() {
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        // The well-known SHA-256 digest of "abc"; the string form and the byte form must agree.
        assertEquals(abc, sha256("abc"))
        assertEquals(abc, sha256Bytes("abc".toByteArray()))
        assertEquals("ws://host:8787", "http://host:8787".toWebSocketUrl())
        assertEquals("wss://relay.example:443", " https://relay.example:443 ".toWebSocketUrl())
        // http becomes ws and https becomes wss, surrounding spaces are trimmed and any path after
        // the host is dropped.
        assertEquals("ws://host:8787", "http://host:8787/api/health".toWebSocketUrl())
    }

    @Test
    fun pairingCodeRejectsBadCodesAndReadsAGoodOne() {
        val ok = mapOf("type" to "grab-ai-pair", "relayUrl" to " ws://r:9/relay/ws ", "roomId" to " room-1 ", "pairToken" to "pt")
        // Each case overrides one key of the valid map, so every failure isolates one fault.
        fun code(vararg kv: Pair<String, String>) = JSONObject(ok + kv).toString()
        fun err(code: String) = assertThrows(IOException::class.java) { code.toPairingCode() }.message
        assertEquals("Pair code is empty", err("   "))
        assertEquals("Unsupported pair code", err(code("type" to "other")))
        assertEquals("Pair code missing relayUrl", err(code("relayUrl" to "")))
        assertEquals("Pair code missing roomId", err(code("roomId" to " ")))
        assertEquals("Pair code missing pairToken", err(code("pairToken" to "")))
        assertThrows(JSONException::class.java) { "not json".toPairingCode() }
        // Values are trimmed, "room-1" fills two fields of the result, and baseDeviceId is read
        // when present.
        assertEquals(PairingCode("ws://r:9/relay/ws", "room-1", "b1", "room-1", "pt"), code("baseDeviceId" to "b1").toPairingCode())
    }

    @Test
    fun transcriptMergeStitchesOverlapsAndOtherwiseTakesTheIncomingList() {
        // The tail "B C" of the old list matches the head of the new one, so only D is appended;
        // with no overlap the incoming list replaces the old one.
        assertEquals(e("A B C D"), merge("A B C", "B C D"))
        assertEquals(e("A >B"), merge("A", "A >B"))
        assertEquals(e("X Y"), merge("A B", "X Y"))
        // trimmed, blanks dropped, adjacent duplicates folded, same text by another speaker kept
        assertEquals(e("A >A B"), mergeTranscriptDisplayEntries(listOf(a(" A\r\n"), a("A"), a("  ")), e("A >A") + u("A ") + a("B")))
    }

    @Test
    fun transcriptMergeKeepsLocalEntriesOnlyWhileUserInputAwaitsAReply() {
        // An empty incoming list keeps the old one while its last entry is a user message still
        // waiting for a reply.
        assertEquals(e("A >Q"), merge("A >Q", ""))
        // Here the old list ends with the assistant's R, and the incoming list is empty once its
        // blank entry is dropped, so the result is empty.
        assertEquals(e(""), mergeTranscriptDisplayEntries(e(">Q R"), listOf(a(" "))))
        assertEquals(e("A >Q"), merge("A >Q", "A"))
        // Q already has the reply R, so nothing local is pending and the incoming A wins.
        assertEquals(e("A"), merge("A >Q R", "A"))
    }

    @Test
    fun transcriptDisplayTextCollapsesPastTwelveLinesOr1200Chars() {
        // CRLF becomes LF and trailing blank lines are trimmed.
        assertEquals(TranscriptDisplayText("a\nb", false, false), transcriptDisplayText("a\r\nb\r\n\n", false))
        val twelve = (1..12).joinToString("\n") { "l$it" }
        assertEquals(TranscriptDisplayText(twelve, false, false), transcriptDisplayText(twelve, false))
        val thirteen = "$twelve\nl13"
        // Thirteen lines are cut to the first twelve plus "\n..."; both flags are set, the first
        // being expandable and the second set only when text was cut.
        assertEquals(TranscriptDisplayText("$twelve\n...", true, true), transcriptDisplayText(thirteen, false))
        // When already expanded, the full text returns, still expandable but not cut.
        assertEquals(TranscriptDisplayText(thirteen, true, false), transcriptDisplayText(thirteen, true))
        assertFalse(transcriptDisplayText("x".repeat(1200), false).expandable)
        // 1200 characters is the limit: 1201 is cut to 1200 followed by "\n...".
        assertEquals(TranscriptDisplayText("x".repeat(1200) + "\n...", true, true), transcriptDisplayText("x".repeat(1201), false))
    }

    @Test
    fun filterVisibleSortsNewestFirstAndAppliesEachFilter() {
        // s4, whose cli is opencode, is absent even under the All filter; Claude matches both
        // "Claude_Code" and "claude".
        assertEquals(listOf("s2", "s3", "s1", "s5"), visible(q()))
        assertEquals(listOf("s1", "s5"), visible(q(cli = SessionCliFilter.Codex)))
        assertEquals(listOf("s2", "s3"), visible(q(cli = SessionCliFilter.Claude)))
        assertEquals(listOf("s1"), visible(q(st = SessionStatusFilter.Running)))
        // Hiding drops the ended sessions s2 (EXITED) and s5 (KILLED) from the plain view, but an
        // explicit Ended filter still shows them.
        assertEquals(listOf("s2", "s5"), visible(q(true, st = SessionStatusFilter.Ended)))
        // The search is trimmed and case-insensitive, and it matches names as well as ids.
        assertEquals(listOf("s3"), visible(q(search = " GAM ")))
        assertEquals(listOf("s5"), visible(q(search = "S5")))
        assertEquals(listOf("s3", "s1"), visible(q(true)))
        // The selected s2 stays visible even though hiding would drop it.
        assertEquals(listOf("s2", "s3", "s1"), visible(q(true), "s2"))
    }

    @Test
    fun applyLoadedKeepsAVisibleSelectionElseFirstVisibleElseNull() {
        val co = SessionListCoordinator()
        fun pick(sel: String, q: SessionListQuery) = co.applyLoaded("r", "b", all, sel, q).selectedSessionId
        // The selection is kept while visible (s1), stays even when hidden (s2), and otherwise
        // falls to the first visible session, s2, for a filtered-out s1 or an unknown id.
        assertEquals(listOf("s1", "s2", "s2", "s2"), listOf(pick("s1", q()), pick("s2", q(true)),
            pick("s1", q(cli = SessionCliFilter.Claude)), pick("gone", q())))
        val none = co.applyLoaded("r", "b", all, "s1", q(search = "zzz"))
        // With nothing visible, the selection is null and allSessions still holds the full list.
        assertEquals(SessionListSnapshot(emptyList(), null, all), none)
    }

    @Test
    fun restoreGivesEachRoomAndAgentScopeItsOwnListAndSelection() {
        val co = SessionListCoordinator()
        // Each room and agent pair is its own scope, with its own list and selection.
        co.applyLoaded("r1", "bA", listOf(c1, c5), "s5", q())
        co.applyLoaded("r1", "bB", listOf(c3), null, q())
        co.applyLoaded("local", "bA", listOf(c2), null, q())
        assertEquals(SessionListSnapshot(listOf(c1, c5), "s5"), co.restore("r1", "bA", q(true)))
        // The Running filter drops s5, so the restored selection moves to the first visible
        // session, s1.
        assertEquals("s1", co.restore("r1", "bA", q(st = SessionStatusFilter.Running)).selectedSessionId)
        assertEquals("s3", co.restore("r1", "bB", q()).selectedSessionId)
        // An empty room restores the "local" scope.
        assertEquals(listOf("s2"), ids(co.restore("", "bA", q()).sessions))
        // A null agent gives an empty snapshot.
        assertEquals(SessionListSnapshot(emptyList(), null), co.restore("r1", null, q()))
        // switchScope stores the given list and selection under the old scope, then returns the
        // target scope's snapshot, so afterwards the r1/bA scope holds only c1.
        assertEquals(listOf("s3"), ids(co.switchScope("r1", "bA", listOf(c1), "s1", "r1", "bB", q()).sessions))
        assertEquals(listOf("s1"), ids(co.restore("r1", "bA", q()).allSessions))
    }

    @Test
    fun relayErrorCodesComeFromReasonTextFirstThenStatus() {
        // Builds a relay envelope with an optional status and an error text.
        fun err(status: Int?, error: String = "") =
            baseApiErrorFromRelay(JSONObject().apply { status?.let { put("status", it) }; put("error", error) }, "req")
        mapOf(403 to "permission_denied", 404 to "not_found", 408 to "timeout", 504 to "timeout", 409 to "conflict",
            400 to "bad_request", 503 to "service_unavailable", 500 to "internal_error", 429 to "request_failed")
            .forEach { (status, code) -> assertEquals("$status", code, err(status).code) }
        // A missing status is taken as 500.
        assertEquals(500 to "internal_error", err(null).let { it.status to it.code })
        // Reason text beats the status, matched without regard to case: 404 with "Base Offline"
        // gives base_offline rather than not_found.
        listOf(404 to "Session STALE now" to "session_stale", 409 to "belongs to another base" to "session_stale",
            500 to "No online base" to "base_offline", 404 to "Base Offline" to "base_offline",
            400 to "upgrade_required" to "upgrade_required", 403 to "unsupported op" to "unsupported",
            400 to "admin required" to "permission_denied", 400 to "timed out" to "timeout")
            .forEach { (sr, code) -> assertEquals(sr.second, code, err(sr.first, sr.second).code) }
        // 429, 502, 503 and a base offline are retryable; a plain 500 or 404 is not.
        assertEquals(listOf(true, true, true, true, false, false),
            listOf(err(429), err(502), err(503), err(404, "base offline"), err(500), err(404)).map { it.retryable })
    }

    @Test
    fun structuredDetailsOverrideAndHttpBodiesGiveTheReason() {
        fun relay(k: String, v: Any) = baseApiErrorFromRelay(JSONObject().put("status", 500).put(k, v), "req")
        fun obj(vararg kv: Pair<String, Any>) = JSONObject(mapOf(*kv))
        // A structured errorDetail overrides the status, code, retryable flag and correlationId,
        // and its reason is trimmed.
        assertEquals(BaseApiError(409, "conflict", "Conflict", "dup", true, "c-9"), relay("errorDetail",
            obj("code" to "conflict", "status" to 409, "retryable" to true, "correlationId" to "c-9", "reason" to " dup ")))
        // A body object supplies the code and message, and the correlationId falls back to the
        // request id "req".
        assertEquals(BaseApiError(500, "x_custom", "Custom", "Custom", false, "req"), relay("body", obj("code" to "x_custom", "message" to "Custom")))
        // A status alone in the detail is enough to choose the code.
        assertEquals("service_unavailable", relay("errorDetail", obj("status" to 503)).code)
        assertEquals("bad field", relay("body", obj("detail" to "bad field")).reason)
        assertEquals("plain text", relay("body", "plain text").reason)
        val html = baseApiErrorFromHttp(502, "<p>Bad gateway</p>")
        // A non-JSON body is kept whole as the reason, and 502 is retryable.
        assertEquals(Triple("internal_error", "<p>Bad gateway</p>", true), Triple(html.code, html.reason, html.retryable))
        assertEquals("not_found: Not found: no such session (correlationId c1)",
            baseApiErrorFromHttp(404, """{"message":"no such session"}""", "c1").displayMessage())
        assertTrue(baseApiErrorFromHttp(400, """{"code":"bad_request","retryable":true}""").retryable)
        // The reason is capped at 2000 characters.
        assertEquals(2000, baseApiErrorFromHttp(500, "x".repeat(3000)).reason.length)
    }

    /** Answers each request via handleRelayMessage from another thread. */
    private inner class RelaySocket(
        val accept: Boolean = true,
        val answer: (JSONObject) -> JSONObject?,
    ) : WebSocket {
        val sent = mutableListOf<JSONObject>()
        override fun send(text: String): Boolean {
            val req = JSONObject(text).also { sent += it }
            val resp = answer(req)?.put("type", "relay.response")?.put("requestId", req.getString("requestId"))
            if (resp != null) Thread { handleRelayMessage(resp.toString(), relayResponses, null, {}, {}, {}, {}) }.start()
            return accept
        }
        override fun send(bytes: ByteString) = false
        override fun request(): Request = Request.Builder().url("http://relay.test/relay/ws").build()
        override fun queueSize() = 0L
        override fun close(code: Int, reason: String?) = true
        override fun cancel() = Unit
    }

    private fun req(ws: WebSocket?, method: String = "GET", path: String = "/api/sessions", body: JSONObject? = null,
                    target: String? = null) = runBlocking { relayRequest(relayResponses, ws, method, path, body, target) }
    private fun fails(ws: WebSocket?, method: String = "GET") = assertThrows(IOException::class.java) { req(ws, method) }

    @Test
    fun relayRequestReturnsA2xxEnvelopeAndSendsTheRequest() {
        val ws = RelaySocket { JSONObject().put("status", 201).put("body", JSONObject().put("id", "s1")) }
        assertEquals("s1", req(ws, "POST", body = JSONObject().put("name", "n"), target = "base-1").getJSONObject("body").getString("id"))
        assertEquals("""{"type":"relay.request","method":"POST","path":"\/api\/sessions","targetBaseId":"base-1","body":{"name":"n"}}""",
            ws.sent.single().apply { remove("requestId") }.toString())
        req(ws, target = " ")
        // A blank target and a missing body leave both keys out of the frame.
        assertFalse(ws.sent[1].has("targetBaseId") || ws.sent[1].has("body"))
        // Every answered request removes its entry from the shared map.
        assertTrue(relayResponses.isEmpty())
    }

    @Test
    fun relayRequestThrowsForErrorEnvelopesAndMissingOrRefusingSockets() {
        val ws = RelaySocket { JSONObject().put("status", 503).put("error", "No online base for room") }
        val e = (fails(ws) as BaseApiException).apiError
        // A 503 reading "No online base" becomes a retryable base_offline whose correlationId is
        // the requestId that was sent.
        assertEquals(listOf("base_offline", 503, true, ws.sent.single().getString("requestId")),
            listOf(e.code, e.status, e.retryable, e.correlationId))
        // An answer without status or error maps to internal_error.
        assertEquals("internal_error", (fails(RelaySocket { JSONObject() }, "POST") as BaseApiException).apiError.code)
        assertEquals("Relay WebSocket is not connected", fails(null).message)
        // A socket that refuses the send fails at once.
        assertEquals("Relay request send failed", fails(RelaySocket(false) { null }).message)
    }

    @Test
    fun relayRequestTimesOutAfterTheRefreshTimeoutWhenUnanswered() {
        val start = System.currentTimeMillis()
        // An unanswered GET on sessions waits the full 15000 ms, so this test takes real time.
        assertEquals("Relay request timed out after 15000", fails(RelaySocket { null }).message)
        val elapsed = System.currentTimeMillis() - start
        assertTrue("$elapsed", elapsed in 15_000..30_000)
    }

    @Test
    fun relayTimeoutIsShortForRefreshReadsAndLongForMutations() {
        fun t(c: String) = c.split(' ').let { relayRequestTimeoutMillis(it[0], it[1]) }
        listOf("GET /api/sessions", "get api/sessions", "GET /api/health", "GET /api/sessions/status", "GET /api/base/files",
            "GET /api/sessions/s1/view", "GET /api/sessions/s1/files", "GET /api/components/c1").forEach { assertEquals(it, 15_000L, t(it)) }
        // A null method gets the short timeout.
        assertEquals(15_000L, relayRequestTimeoutMillis(null, "/api/health"))
        // Mutations, and a GET on a session's input, get 180 s.
        listOf("POST /api/sessions", "PUT /api/sessions/s1/view", "GET /api/sessions/s1/input").forEach { assertEquals(it, 180_000L, t(it)) }
    }

    @Test
    fun transcriptDirtyRefreshesOnlyTheSelectedSession() {
        val co = SessionTranscriptCoordinator()
        // Only a dirty notice for the selected session plans a refresh, of s1 after 450 ms; any
        // other, blank or null id gives an empty plan.
        assertEquals(TranscriptRefreshPlan(ScheduledSessionRefresh("s1", 450L), 900L), co.onTranscriptDirty("s1", "s1"))
        assertEquals(TranscriptRefreshPlan(), co.onTranscriptDirty("s2", "s1"))
        assertEquals(TranscriptRefreshPlan(), co.onTranscriptDirty("", ""))
        assertEquals(TranscriptRefreshPlan(), co.onTranscriptDirty(null, null))
    }

    @Test
    fun localInputSchedulesEachFollowUpAndFallbackPollRefreshesAtOnce() {
        val co = SessionTranscriptCoordinator()
        // Local input schedules four follow-up refreshes at growing delays, and a blank id
        // schedules none.
        assertEquals(listOf(500L, 1_000L, 2_000L, 3_500L).map { ScheduledSessionRefresh("s1", it) }, co.onLocalInput("s1"))
        assertTrue(co.onLocalInput(" ").isEmpty())
        // A fallback poll refreshes the session at once; a blank or null id gives a plan with no
        // refresh.
        assertEquals(TranscriptRefreshPlan(ScheduledSessionRefresh("s1", 0L), 0L), co.onFallbackPoll("s1"))
        assertEquals(TranscriptRefreshPlan(null, 0L), co.onFallbackPoll(" "))
        assertEquals(TranscriptRefreshPlan(null, 0L), co.onFallbackPoll(null))
    }

    @Test
    fun remoteComponentWithOnlyVersionObjectsTakesTheFirstOnesVersionAsLatest() {
        // With no latestVersion field and only version objects, the first entry's version becomes
        // the latest.
        val record = JSONObject("""{"componentId":"notes-board","versions":[{"version":"1.1.0"},{"version":"1.0.0"}]}""")
        assertEquals("1.1.0", record.toRemoteComponentRecord().latestVersion)
    }
}
