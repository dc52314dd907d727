/*
 * Drives the sessions pane of the running app and checks both what the screen shows and what the
 * Base then holds. Each test first creates sessions directly on server.base, then connects from
 * the app, so the app's first list already holds them. Screen changes arrive asynchronously, so
 * every check after an action waits with waitForText or waitUntil instead of reading texts once.
 * baseSessions reads the Base's own list, which confirms that an action reached the Base.
 */
package com.obtabex.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sessions pane against the stand-in Base, directly and through the stand-in Relay. */
@RunWith(RobolectricTestRunner::class)
class SessionsJobTest : AppJobTest() {
    /**
     * Starts a session on the Base with result_only output and returns the id from the reply, for
     * tests that later act on that session from the Base's side.
     */
    private fun onBase(name: String, cli: String = "codex"): String =
        server.base.handle("POST", "/api/sessions", sessionStartBody(cli, "result_only", name), "direct").body.getString("id")

    private fun baseSessions() = server.base.handle("GET", "/api/sessions", null, "direct").body.getJSONArray("items")

    private fun connect() {
        screen.type("Windows Agent URL", server.baseUrl)
        screen.tap("Connect WS")
    }

    /**
     * Matches by substring, so "alpha" also matches the "Transcript · alpha" header, and !shown
     * checks that neither the list row nor the header remains.
     */
    private fun shown(name: String) = screen.texts().any { it.contains(name) }

    @Test
    fun createsANamedCodexSessionAndSelectsIt() {
        onBase("alpha")
        connect()
        assertTrue(screen.waitForText("Transcript · alpha"))
        screen.tap("New Session")
        screen.type("Session name", "build")
        screen.tap("Create")
        assertTrue(screen.waitForText("Transcript · build"))
        assertTrue(screen.waitForText("Type a task to begin."))
        // Index 1 relies on the Base listing sessions in creation order: alpha, which was made
        // first, is at 0.
        val created = baseSessions().getJSONObject(1)
        assertEquals(listOf("build", "codex", "result_only"), listOf("name", "cli", "outputMode").map(created::getString))
    }

    @Test
    fun cliFilterStatusFilterAndSearchNarrowTheList() {
        onBase("alpha")
        onBase("beta", "claude-code")
        connect()
        assertTrue(screen.waitForText("alpha"))
        screen.tap("Claude Code")
        // After the CLI filter hides alpha, beta must also become the selected session, not only
        // stay listed.
        assertTrue(screen.waitUntil { !shown("alpha") && shown("Transcript · beta") })
        screen.tap("All CLI")
        screen.type("Search sessions", "alp")
        assertTrue(screen.waitUntil { !shown("beta") && shown("Transcript · alpha") })
        screen.tap("Ended")
        // Both sessions are running, so the Ended filter leaves nothing and the empty-list hint
        // shows.
        assertTrue(screen.waitForText("Create a session to start working."))
    }

    @Test
    fun sendShowsTheInputAtOnceThenTheReply() {
        onBase("alpha")
        connect()
        assertTrue(screen.waitForText("Transcript · alpha"))
        screen.type("Input to current session", "hello")
        screen.tap("Send")
        assertTrue(screen.waitForText("Input sent to"))
        // Checked right after the send notice and before the echo, so the input must appear before
        // the reply comes back.
        assertTrue("hello" in screen.texts())
        assertTrue(screen.waitForText("echo: hello"))
    }

    @Test
    fun aTurnTakenOnTheBaseArrivesLiveOverTheSocket() {
        val id = onBase("alpha")
        connect()
        assertTrue(screen.waitForText("Transcript · alpha"))
        server.base.handle("POST", "/api/sessions/$id/input", JSONObject().put("text", "from the desk"), "direct")
        // The 3 s limit is tighter than the 10 s default, so the turn has to be pushed to the app
        // rather than picked up much later.
        assertTrue(screen.waitForText("echo: from the desk", 3_000))
    }

    @Test
    fun killEndsTheSessionAndWakeRunsItAgain() {
        onBase("alpha")
        connect()
        assertTrue(screen.waitForText("RUNNING"))
        screen.tap("Kill Current")
        assertTrue(screen.waitForText("DEAD"))
        screen.tap("Wake")
        assertTrue(screen.waitForText("Started"))
        assertTrue(screen.waitForText("RUNNING"))
        assertEquals("RUNNING", baseSessions().getJSONObject(0).getString("status"))
    }

    @Test
    fun deletingTheSelectedSessionSelectsTheNextOne() {
        onBase("alpha")
        onBase("beta")
        connect()
        // With two sessions, beta's transcript is the one selected after connecting, so the delete
        // below removes the selected session.
        assertTrue(screen.waitForText("Transcript · beta"))
        screen.tap("Delete")
        assertTrue(screen.waitForText("Transcript · alpha"))
        assertFalse(shown("beta"))
        // Only one session left on the Base shows that the delete went through to it, not only out
        // of the app's list.
        assertEquals(1, baseSessions().length())
    }

    @Test
    fun throughTheRelayListsAndSendsButAPairedDeviceMayNotKill() {
        onBase("alpha")
        // Relay mode reaches the same Base through the relay room, authenticated by the pair token
        // instead of the direct URL.
        screen.tap("Relay mode")
        screen.type("Relay URL", server.relayUrl)
        screen.type("Relay room", server.room)
        screen.type("Pair token", server.pairToken)
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("Transcript · alpha"))
        screen.type("Input to current session", "over relay")
        screen.tap("Send")
        assertTrue(screen.waitForText("echo: over relay"))
        screen.tap("Kill Current")
        assertTrue(screen.waitForText("Admin permission required"))
        // The refused kill must leave the session running on the Base.
        assertEquals("RUNNING", baseSessions().getJSONObject(0).getString("status"))
    }

    @Test
    fun inputToASessionKilledMeanwhileFailsAndKeepsTheText() {
        val id = onBase("alpha")
        connect()
        assertTrue(screen.waitForText("Transcript · alpha"))
        // The kill bypasses the app, so it still shows the session as selected and accepts input.
        server.base.handle("POST", "/api/sessions/$id/kill", JSONObject(), "direct")
        screen.type("Input to current session", "too late")
        screen.tap("Send")
        assertTrue(screen.waitForText("Input failed"))
        // An exact element of the texts, so the typed text has to stay in the input field after
        // the failure.
        assertTrue("too late" in screen.texts())
    }
}
