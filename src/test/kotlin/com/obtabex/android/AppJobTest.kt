/*
 * Gives each job test a running MainActivity backed by a started StandInServer. Before each test,
 * openApp pre-accepts the EULA, builds the activity through setup and wraps it in a ScreenDriver.
 * Subclasses override openApp or open to seed the server first or to open later. After each test,
 * closeApp destroys the activity first and then stops the server.
 */
package com.obtabex.android

import android.content.Context
import com.obtabex.android.start.ScreenDriver
import com.obtabex.android.stubs.StandInServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** A job test's MainActivity, past the EULA, against a started StandInServer; both closed after each test. */
abstract class AppJobTest {
    protected lateinit var server: StandInServer
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var screen: ScreenDriver

    @Before
    open fun openApp() = open()

    protected open fun open(server: StandInServer = StandInServer().start()) {
        this.server = server
        // commit writes synchronously, so the accepted flag is stored before the activity below is
        // built and checks it.
        RuntimeEnvironment.getApplication().getSharedPreferences("grab_ai_legal", Context.MODE_PRIVATE)
            .edit().putBoolean("eulaAccepted20260606", true).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        drive()
    }

    /** Drives the activity the controller holds now (again after a recreate). */
    protected fun drive() {
        screen = ScreenDriver(controller.get())
        screen.idle(1000)
    }

    protected open fun connectThroughRelay() {
        screen.tap("Relay mode")
        screen.type("Relay URL", server.relayUrl)
        screen.type("Relay room", server.room)
        screen.type("Relay token", server.token)
        screen.tap("Connect WS")
    }

    protected fun close() {
        controller.pause().stop().destroy()
        screen.idle()
    }

    @After
    fun closeApp() {
        // A test that overrides openApp and never calls open leaves controller unset; without this
        // check close would throw and server would never have been set.
        if (!::controller.isInitialized) return
        close()
        server.stop()
    }
}
