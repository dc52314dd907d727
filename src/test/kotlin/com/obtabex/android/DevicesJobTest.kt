package com.obtabex.android

import android.content.Context
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obtabex.android.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Pairing by code or QR, paired computers, room presence, choosing a Base, removing a member. */
@RunWith(RobolectricTestRunner::class)
class DevicesJobTest : AppJobTest() {
    /**
     * Looked up on each use rather than stored once at construction.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)

    // Each test opens the app itself, with the stand-in settings it needs.
    override fun openApp() = Unit

    /**
     * Every server opened here gets a session named alpha first, so reaching alpha shows that the
     * app got the session list.
     */
    override fun open(server: StandInServer) =
        super.open(server.apply { base.handle("POST", "/api/sessions", JSONObject().put("name", "alpha"), "direct") })

    @After
    fun clearCameraPicture() {
        System.clearProperty("standin.camera.picture")
    }

    private fun pairCode() = JSONObject().put("type", "grab-ai-pair").put("relayUrl", server.relayUrl)
        .put("roomId", server.room).put("pairToken", server.pairToken).put("baseDeviceId", "base-1").put("baseName", "Stand-in Base").toString()

    @Test
    fun pairsByCodeAndConnects() {
        open()
        screen.type("Pair code", pairCode())
        screen.tap("Join room")
        assertTrue(screen.waitForText("alpha"))
        assertTrue(screen.waitForText("Paired computer ready"))
        // A successful pairing stores the token and exactly one paired Base, in room-1.
        assertEquals(server.pairToken, prefs.getString("relayPairToken", null))
        assertEquals("room-1", loadPairedBases(prefs).single().roomId)
    }

    @Test
    fun pairsByScanningAQrPictureOnceTheCameraIsAllowed() {
        open()
        val matrix = QRCodeWriter().encode(pairCode(), BarcodeFormat.QR_CODE, 300, 300)
        val picture = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 300) for (y in 0 until 300) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        val file = File.createTempFile("pair", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty("standin.camera.picture", file.path)
        screen.tap("Scan QR")
        // Denying first shows the refusal message; the second Scan asks again, and this time the
        // permission is allowed.
        screen.answerPermission(false)
        assertTrue(screen.waitForText("Camera permission denied"))
        screen.tap("Scan QR")
        screen.answerPermission(true)
        assertTrue(screen.waitForText("alpha"))
        // The scan dialog must have this title and must be closed once pairing succeeds.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Scan the Windows pairing QR code", shadowOf(dialog).title)
        assertFalse(dialog.isShowing)
        assertEquals("room-1", loadPairedBases(prefs).single().roomId)
    }

    @Test
    fun aBadPairCodeShowsWhyAndChangesNothing() {
        open()
        screen.type("Pair code", JSONObject(pairCode()).apply { remove("pairToken") }.toString())
        screen.tap("Join room")
        assertTrue(screen.waitForText("Pairing failed: Pair code missing pairToken"))
        // A refused code changes nothing: no paired list appears and the relay stays off.
        assertFalse("Paired computers" in screen.texts())
        assertFalse(prefs.getBoolean("relayEnabled", false))
    }

    @Test
    fun choosingTheSecondBaseOfARoomShowsItsSessions() {
        // Two Bases share one room, and only the second holds beta.
        open(StandInServer(baseCount = 2).start())
        server.bases[1].handle("POST", "/api/sessions", JSONObject().put("name", "beta"), "direct")
        connectThroughRelay()
        assertTrue(screen.waitForText("alpha"))
        screen.tap("Stand-in Base 2")
        assertTrue(screen.waitForText("beta"))
        // Choosing Base 2 replaces the listed sessions, so alpha disappears.
        assertFalse(screen.texts().any { it.contains("alpha") })
        assertEquals("base-2", prefs.getString("selectedAgentId", null))
    }

    @Test
    fun selectsAPairedComputerAndDeletesAnother() {
        // Office uses a relay address on port 1, and the screen shows it as Offline.
        val office = PairedBase("ws://127.0.0.1:1/relay/ws", "room-2", "pc-2", "Office PC", "other-token", false)
        val standIn = StandInServer().start()
        val own = PairedBase(standIn.relayUrl, "room-1", "base-1", "Stand-in Base", standIn.pairToken, false)
        // Both entries are saved before open, so the app starts with two paired computers.
        prefs.edit().putString("pairedBases", listOf(office, own).toJson()).commit()
        open(standIn)
        screen.tap("Stand-in Base")
        assertTrue(screen.waitForText("alpha"))
        assertTrue(screen.texts().containsAll(listOf("Office PC", "Offline")))
        screen.tap("Office PC > Delete")
        assertFalse("Office PC" in screen.texts())
        assertEquals(listOf("room-1" to true), loadPairedBases(prefs).map { it.roomId to it.online })
    }

    @Test
    fun anAdminRemovesAnotherMemberOfTheRoom() {
        open(StandInServer(deviceNames = listOf("Kitchen tablet")).start())
        connectThroughRelay()
        assertTrue(screen.waitForText("Kitchen tablet"))
        screen.tap("Kitchen tablet > Remove member")
        assertTrue(screen.waitForText("Removed Kitchen tablet"))
        assertTrue(screen.waitUntil { screen.texts().none { it == "Kitchen tablet" } })
    }

    @Test
    fun onlineStateComesFromRoomSummariesAndTheCurrentRoomsPresence() {
        fun base(room: String, id: String = "") = PairedBase("ws://relay", room, id, room, "p", false)
        fun member(id: String, role: String = "base", online: Boolean = true) = RelayMember("", id, id, role, role, "", false, online)
        val summary = RelayRoomSummary("r1", true, 1, "", "", listOf(RelayBaseStatus("r1", "b1", "Desk", true, "", "")))
        val bases = listOf(base("r1"), base("r2"), base("r3", "b3"))
        // Trace: r1 is not the current room r3, so its state, id and name come from its summary:
        // online, b1, Desk. r2 has no summary and is offline. r3 is the current room, but its Base
        // b3 is not among the members (only b4 is), so it is offline.
        val merged = mergePairedBaseOnlineStates(bases, true, "r3", listOf(member("b4")), listOf(summary), "me")
        assertEquals(listOf(true, false, false), merged.map { it.online })
        assertEquals(listOf("b1", "", "b3"), merged.map { it.baseDeviceId })
        assertEquals("Desk", merged[0].baseName)
        // With the second argument false, all three come out offline, even r1 whose summary says
        // online.
        assertEquals(listOf(false, false, false), mergePairedBaseOnlineStates(bases, false, "r1", emptyList(), listOf(summary), "me").map { it.online })
        val members = listOf(member("phone", "client"), member("b1", online = false), member("b2"), member("b3"))
        // b3 is an online base member, so it is kept. b1 is offline, so b2 is taken: phone is a
        // client and is skipped. With no members at all, b9 is returned unchanged.
        assertEquals("b3", resolveSelectedRelayBaseId("b3", members))
        assertEquals("b2", resolveSelectedRelayBaseId("b1", members))
        assertEquals("b9", resolveSelectedRelayBaseId("b9", emptyList()))
    }
}
