package com.obtabex.android

import android.content.Context
import com.obtabex.android.stubs.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Connecting to the stand-in Base, directly and through the stand-in Relay. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobTest : AppJobTest() {
    override fun open(server: StandInServer) =
        super.open(server.apply { base.handle("POST", "/api/sessions", JSONObject().put("name", "alpha").put("cli", "codex"), "direct") })

    @Test
    fun connectsDirectlyAndListsTheBasesSessions() {
        screen.type("Windows Agent URL", server.baseUrl)
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("Base connected"))
        assertTrue(screen.waitForText("alpha"))
    }

    @Test
    fun connectsThroughTheRelaySelectsTheBaseAndListsItsSessions() {
        connectThroughRelay()
        assertTrue(screen.waitForText("Stand-in Base"))
        assertTrue(screen.waitForText("alpha"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)
        assertEquals("base-1", prefs.getString("selectedAgentId", null))
    }

    @Test
    fun reconnectsAfterItsCountdownWhenTheRelayDropsTheSocket() {
        connectThroughRelay()
        assertTrue(screen.waitForText("alpha"))
        server.dropRelayClients()
        // The countdown text must show before the reconnect finishes and "Base connected" returns.
        assertTrue(screen.waitForText("Relay reconnecting in 1s"))
        assertTrue(screen.waitForText("Base connected"))
        assertTrue(screen.waitForText("Stand-in Base"))
    }

    @Test
    fun anUnreachableBaseShowsTheFallbackMessage() {
        // Starting and then stopping a server gives a URL with nothing listening at it.
        val gone = StandInServer().start().also { it.stop() }
        screen.type("Windows Agent URL", gone.baseUrl)
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("Live updates unavailable, using refresh"))
    }
}
