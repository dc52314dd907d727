package com.obtabex.android

import android.content.Context
import com.obtabex.android.start.ScreenDriver
import com.obtabex.android.stubs.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Job 3: connecting to the stand-in Base, directly and through the stand-in Relay. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobTest {
    private var server = StandInServer().start()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var screen: ScreenDriver

    @Before
    fun openApp() {
        server.base.handle("POST", "/api/sessions", JSONObject().put("name", "alpha").put("cli", "codex"), "direct")
        RuntimeEnvironment.getApplication().getSharedPreferences("grab_ai_legal", Context.MODE_PRIVATE)
            .edit().putBoolean("eulaAccepted20260606", true).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = ScreenDriver(controller.get())
        screen.idle(1000)
    }

    @After
    fun closeApp() {
        controller.pause().stop().destroy()
        screen.idle()
        server.stop()
    }

    private fun connectThroughRelay() {
        screen.tap("Relay mode")
        screen.type("Relay URL", server.relayUrl)
        screen.type("Relay room", server.room)
        screen.type("Relay token", server.token)
        screen.tap("Connect WS")
    }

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
        assertTrue(screen.waitForText("Relay reconnecting in 1s"))
        assertTrue(screen.waitForText("Base connected"))
        assertTrue(screen.waitForText("Stand-in Base"))
    }

    @Test
    fun anUnreachableBaseShowsTheFallbackMessage() {
        val gone = StandInServer().start().also { it.stop() }
        screen.type("Windows Agent URL", gone.baseUrl)
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("Live updates unavailable, using refresh"))
    }
}
