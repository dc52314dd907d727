package com.obtabex.android

import com.obtabex.android.stubs.StandInDownloads
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session and Base files, uploaded from the file picker, listed, downloaded and deleted. */
@RunWith(RobolectricTestRunner::class)
class FilesJobTest : AppJobTest() {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temp folder with the two
     * picked files.
     */
    private val folder = Files.createTempDirectory("picked").toFile()
    private val small = File(folder, "notes.txt").apply { writeText("hello files") }
    // Past the direct and the relay limits of shouldUseChunkUpload, so it goes up in chunks either way.
    private val large = File(folder, "big.bin").apply { writeBytes(Random(5).nextBytes(800_000)) }
    private lateinit var downloads: StandInDownloads

    override fun openApp() {
        downloads = StandInDownloads.install()
        open()
        screen.tap("Files")
    }

    /**
     * Waits for the Base's name, so each test goes on only once the relay Base is shown.
     */
    override fun connectThroughRelay() {
        super.connectThroughRelay()
        assertTrue(screen.waitForText("Stand-in Base"))
    }

    private fun upload(file: File) {
        screen.tap("Upload")
        screen.pick(file)
        assertTrue(screen.waitForText("Uploaded ${file.name}"))
    }

    private fun uploadListDownloadDelete() {
        upload(large)
        upload(small)
        // 800,000 / 1024 = 781.25, shown as 781.3 KB; notes.txt holds the 11 bytes of "hello
        // files".
        assertTrue(screen.waitForText("781.3 KB"))
        assertTrue(screen.waitForText("11 B"))
        screen.tap("Download big.bin")
        assertTrue(screen.waitForText("Saved big.bin"))
        // single fails unless exactly one file was saved, so only this download may have reached
        // Downloads.
        assertArrayEquals(large.readBytes(), downloads.files.single().readBytes())
        assertEquals("big.bin", downloads.files.single().name)
        screen.tap("Delete big.bin")
        assertTrue(screen.waitUntil { "Download big.bin" !in screen.texts() })
        assertTrue("Deleted" in screen.texts() && "Download notes.txt" in screen.texts())
    }

    @Test
    fun sessionFilesGoUpListDownloadAndDelete() {
        server.base.handle("POST", "/api/sessions", JSONObject().put("name", "alpha"), "direct")
        // Before any connection or session choice, the pane shows this prompt instead of a list.
        assertTrue(screen.waitForText("Select a session first"))
        screen.type("Windows Agent URL", server.baseUrl)
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("alpha"))
        screen.tap("alpha")
        uploadListDownloadDelete()
        assertTrue("Session / 1" in screen.texts())
    }

    @Test
    fun baseFilesGoUpListDownloadAndDeleteThroughTheRelay() {
        connectThroughRelay()
        screen.tap("Base")
        uploadListDownloadDelete()
        assertTrue("Base / 1" in screen.texts())
    }

    @Test
    fun aFailedDownloadIsClassifiedAndItsRetryDownloadsIt() {
        connectThroughRelay()
        screen.tap("Base")
        upload(small)
        // The list reloads after the upload: the file shows before the Relay goes away.
        assertTrue(screen.waitForText("Download notes.txt"))
        server.dropRelayClients()
        assertTrue(screen.waitForText("Relay reconnecting"))
        screen.tap("Download notes.txt")
        assertTrue(screen.waitForText("Download failed: Network"))
        assertTrue(screen.waitForText("Retry: notes.txt"))
        // The failed download must leave nothing in Downloads.
        assertTrue(downloads.files.isEmpty())
        // Retry is tapped only after the relay is back, so the retried download can succeed.
        assertTrue(screen.waitForText("Base connected"))
        screen.tap("Retry")
        assertTrue(screen.waitForText("Saved notes.txt"))
        assertEquals("hello files", downloads.files.single().readText())
        assertFalse(screen.texts().any { it.startsWith("Retry") })
    }
}
