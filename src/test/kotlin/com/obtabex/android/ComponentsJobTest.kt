package com.obtabex.android

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The components pane against the stand-in Base. */
@RunWith(RobolectricTestRunner::class)
class ComponentsJobTest : AppJobTest() {
    private fun installOnTheBase(componentId: String, version: String) =
        server.base.handle("POST", "/api/components/remote/$componentId/install", JSONObject().put("version", version), "direct")

    /**
     * Waits for "Base connected" so the taps that follow reach a connected pane.
     */
    private fun connectDirectly() {
        screen.type("Windows Agent URL", server.baseUrl)
        screen.tap("Connect WS")
        assertTrue(screen.waitForText("Base connected"))
    }

    /**
     * Opening an entry counts as done once the detail's "Base audit" line shows.
     */
    private fun openInRegistry(name: String) {
        screen.tap("Registry")
        assertTrue(screen.waitForText(name))
        screen.tap(name)
        assertTrue(screen.waitForText("Base audit"))
    }

    private fun see(text: String) = assertTrue(text, screen.waitForText(text))

    @Test
    fun searchesTheRemoteCatalogInstallsAVersionAndShowsItInTheRegistry() {
        connectDirectly()
        screen.tap("Remote")
        // The whole catalog first, so its answer cannot land after the search's.
        see("Build Watch")
        screen.type("Search remote", "notes")
        screen.tap("Remote")
        see("Notes Board · 1.1.0")
        // The search result replaces the whole list, so the catalog-only entry has to disappear;
        // this waits for that rather than checking once.
        assertTrue(screen.waitUntil { screen.texts().none { it.contains("Build Watch") } })
        screen.tap("Notes Board")
        see("Install 1.0.0")
        screen.tap("Install 1.0.0")
        see("Install done: notes-board 1.0.0")
        openInRegistry("Notes Board")
        see("Detail: Notes Board / Unloaded")
        see("Panels: Notes, Note editor")
        see("remote.install")
    }

    @Test
    fun loadsUnloadsUninstallsRefusesAndDeletesAComponent() {
        installOnTheBase("build-watch", "2.0.0")
        connectDirectly()
        openInRegistry("Build Watch")
        screen.tap("Load")
        see("Build Watch / Loaded")
        screen.tap("Unload")
        see("Build Watch / Unloaded")
        screen.tap("Remove keep data")
        see("Build Watch / Missing package")
        screen.tap("Load")
        // The prefix and the Base's reason are checked as two separate texts, each of which must
        // appear somewhere on screen.
        see("Load failed: ")
        see("component not installed: build-watch")
        screen.tap("Delete")
        see("Delete done: build-watch")
        see("No components")
    }

    @Test
    fun permissionAndCredentialDecisionsAndThePermissionFrameRefreshingTheDetail() {
        installOnTheBase("notes-board", "1.1.0")
        connectThroughRelay()
        see("Stand-in Base")
        openInRegistry("Notes Board")
        // The count starts at 1/1; each Grant or Deny below raises both numbers by one, and the
        // new value shows only after the permission frame reloads the detail.
        see("Base audit: 1/1")
        screen.tap("Grant Read files")
        see("Read files · low · granted")
        // The decision's reply holds no audit: the new event shows once the frame reloads the detail.
        see("Base audit: 2/2")
        screen.tap("Deny Read files")
        see("Read files · low · denied")
        see("Base audit: 3/3")
        // The credential decision gets its own done message and status line, separate from the
        // permission rows.
        screen.tap("Grant Sync token")
        see("Grant done: sync_token")
        see("sync_token: granted")
    }
}
