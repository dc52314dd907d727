/*
 * Checks settings persistence, the keep-screen-on timer, the connection check and the diagnostics
 * export. Settings are set by tapping, saved, then read back both on screen after a restart
 * (close, then open(server)) and straight from the SharedPreferences store "cli_on_hand". The
 * screen timer is read from the activity window's FLAG_KEEP_SCREEN_ON bit while screen.idle
 * advances the app's clock. Exports land in the Downloads capture set up in openApp, where the
 * test reads the saved file.
 */
package com.obtabex.android

import android.content.Context
import android.view.WindowManager
import com.obtabex.android.stubs.StandInDownloads
import com.obtabex.android.stubs.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings, screen awake time, connection health and the export of the local diagnostics. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest : AppJobTest() {
    /**
     * The same preferences store the app saves into, read directly so the test can check the
     * stored values.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)
    private lateinit var downloads: StandInDownloads

    /**
     * Bitwise and of the window flags: nonzero only while FLAG_KEEP_SCREEN_ON is set.
     */
    private fun keepsScreenOn() =
        controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * Sets up the Downloads capture before the activity opens, so an export is saved where
     * downloads.files can see it.
     */
    override fun openApp() {
        downloads = StandInDownloads.install()
        open()
    }

    @Test
    fun eachSettingIsSavedAndReadBackAfterARestart() {
        // beta is created and then killed, so it counts as ended, while alpha stays running. With
        // Hide ended sessions on, only alpha may be listed after the restart.
        val ended = server.base.handle("POST", "/api/sessions", JSONObject().put("name", "beta"), "direct").body.getString("id")
        server.base.handle("POST", "/api/sessions/$ended/kill", null, "direct")
        server.base.handle("POST", "/api/sessions", JSONObject().put("name", "alpha"), "direct")
        screen.tap("Dark")
        screen.tap("18")
        screen.tap("Input color #FF16A34A")
        screen.tap("Output color #FFDC2626")
        screen.tap("Changes")
        screen.tap("Hide ended sessions")
        screen.type("Device", "Test phone")
        screen.type("Windows Agent URL", server.baseUrl)
        screen.tap("Save")
        close()
        // A fresh activity, so every value checked below must come back from storage.
        open(server)
        assertTrue(screen.texts().contains("Test phone"))
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("alpha"))
        assertFalse(screen.texts().contains("beta"))
        // Saving again writes what the restarted app read back.
        screen.tap("Save")
        assertEquals("dark", prefs.getString("themeMode", null))
        assertEquals(18f, prefs.getFloat("messageFontSizeSp", 0f))
        // Colors are stored as ARGB Longs; 0xFF16A34A exceeds Int, so the literal is a Long and
        // matches getLong.
        assertEquals(0xFF16A34A, prefs.getLong("userMessageColorArgb", 0))
        assertEquals(0xFFDC2626, prefs.getLong("assistantMessageColorArgb", 0))
        assertEquals("changes", prefs.getString("outputMode", null))
        assertEquals("Test phone", prefs.getString("relayDeviceName", null))
    }

    @Test
    fun screenAwakeTimeSetsTheKeepScreenOnFlagAndClearsItAfterItsTime() {
        assertFalse(keepsScreenOn())
        screen.tap("30 min")
        assertTrue(keepsScreenOn())
        // 29 minutes into a 30 minute time the flag is still set; 2 more minutes (31 in all) clear
        // it.
        screen.idle(29 * 60_000L)
        assertTrue(keepsScreenOn())
        screen.idle(2 * 60_000L)
        assertFalse(keepsScreenOn())
        screen.tap("Always")
        screen.tap("Save")
        close()
        open(server)
        // Always is saved and restored, so even 31 minutes after the restart the flag stays set.
        screen.idle(31 * 60_000L)
        assertTrue(keepsScreenOn())
    }

    @Test
    fun healthCheckAgainstTheBaseAndAgainstAnUnreachableOne() {
        screen.type("Windows Agent URL", server.baseUrl)
        screen.tap("Check")
        assertTrue(screen.waitForText("Connection ok: Base / ok / version=0.3.0 / mode=direct"))
        // A server started and stopped at once leaves a URL that nothing listens on.
        val gone = StandInServer().start().also { it.stop() }
        screen.type("Windows Agent URL", gone.baseUrl)
        screen.tap("Check")
        assertTrue(screen.waitForText("Connection check failed"))
    }

    @Test
    fun exportHoldsTheEventsOfTheActionsWithSecretsRedacted() {
        server.base.handle("POST", "/api/sessions", JSONObject().put("name", "alpha"), "direct")
        // Puts user and password into the URL, so the export must drop them.
        screen.type("Windows Agent URL", server.baseUrl.replace("://", "://me:s3cret@"))
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("alpha"))
        screen.longPress("alpha")
        // The long press deletes alpha from the list, which is the delete event expected in the
        // export.
        assertTrue(screen.waitUntil { "alpha" !in screen.texts() })
        screen.tap("Check")
        assertTrue(screen.waitForText("Connection ok"))
        screen.tap("Export logs")
        // Only the connect, the delete and the check count: typing and the export itself log no
        // event.
        assertTrue(screen.waitForText("(3 events)"))
        val exported = downloads.files.single()
        assertTrue(screen.texts().any { it.contains("Saved ${exported.name}") })
        val text = exported.readText()
        val events = JSONObject(text).getJSONArray("events").let { e -> (0 until e.length()).map(e::getJSONObject) }
        assertEquals(listOf("direct.websocket.connect", "delete", "health"), events.map { it.getString("operation") })
        // The Base URL keeps its endpoint and loses its credentials.
        assertEquals(server.baseUrl, events[0].getJSONObject("connection").getString("baseUrl"))
        // The password must appear nowhere in the exported file, not only in baseUrl.
        assertFalse(text.contains("s3cret"))
    }
}
