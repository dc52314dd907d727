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

/**
 * The panels of a component loaded on the stand-in Base, whose manifest declares two
 * panels ("Notes" and "Note editor"), reached through the stand-in Relay.
 */
@RunWith(RobolectricTestRunner::class)
class PanelsJobTest : AppJobTest() {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)

    override fun open(server: StandInServer) {
        listOf("remote/notes-board/install", "notes-board/load").forEach {
            server.base.handle("POST", "/api/components/$it", JSONObject(), "direct")
        }
        // The relay settings are committed before the inherited open, so they are in place when
        // the app starts.
        prefs.edit().putBoolean("relayEnabled", true).putString("relayUrl", server.relayUrl)
            .putString("relayRoom", server.room).putString("relayToken", server.token).commit()
        super.open(server)
        connect()
    }

    private fun connect() {
        screen.tap("Connect WS")
        // The editor's panel id showing on screen is the sign that the panels have arrived.
        assertTrue(screen.waitForText("notes-board.editor"))
    }

    /** The editor's title shows on its chip, and again on its sheet when the sheet is open. */
    private fun editorSheet(): String = when {
        // Fewer than two "Note editor" texts means only the chip shows, with no sheet.
        screen.texts().count { it == "Note editor" } < 2 -> "none"
        "Sheet" in screen.texts() -> "full"
        else -> "sheet"
    }

    private fun editorLayout() =
        ExtensionPanelLayouts.fromJson(prefs.getString(ExtensionPanelLayoutStore.PREF_KEY, null))
            .layoutFor("notes-board", "notes-board.editor")?.let { listOf(it.opened, it.collapsed, it.docked) }

    @Test
    fun bothPanelsAreListedAndTheSheetOpensGoesFullCollapsesExpandsAndCloses() {
        assertTrue(screen.texts().containsAll(listOf("Notes", "notes-board.list", "Note editor")))
        // Each tap is followed by a read of the sheet state: the chip opens, closes and reopens
        // the sheet, Full and Sheet switch between full and sheet, Collapse hides it, the chip
        // brings it back and Close hides it.
        val seen = listOf("Note editor", "Note editor", "Note editor", "Full", "Sheet", "Collapse", "Note editor", "Close")
            .map { screen.tap(it); editorSheet() }
        assertEquals(listOf("sheet", "none", "sheet", "full", "sheet", "none", "sheet", "none"), seen)
        // After Close the stored editor layout is closed and collapsed but not docked.
        assertEquals(listOf(false, true, false), editorLayout())
    }

    @Test
    fun theLayoutSurvivesRecreatingTheActivity() {
        screen.tap("Note editor")
        screen.tap("Full")
        // Going full is stored as opened and docked.
        assertEquals(listOf(true, false, true), editorLayout())
        controller.recreate()
        // The recreated activity is driven and reconnected first; it then reopens full, from the
        // docked layout stored earlier.
        drive()
        connect()
        assertEquals("full", editorSheet())
    }

    @Test
    fun disconnectingShowsThePanelsOffline() {
        // Both panels start with no content.
        assertEquals(2, screen.texts().count { it == "No panel content" })
        server.stop()
        // Stopping the server must bring both panels to Offline; waitUntil keeps polling until
        // that shows.
        assertTrue(screen.waitUntil { screen.texts().count { it == "Offline" } >= 2 })
    }
}
