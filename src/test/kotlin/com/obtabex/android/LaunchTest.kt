/*
 * Drives MainActivity under Robolectric through the splash, the consent prompt and the config
 * form, then checks what each path leaves in shared preferences. Each launch builds and sets up a
 * fresh activity, records its controller so tearDown can pause, stop and destroy it, and wraps the
 * activity in a ScreenDriver for reading texts, tapping and typing. Every launch in a test reads
 * the same application preferences, so a second launch shows what the first one saved.
 */
package com.obtabex.android

import android.content.Context
import com.obtabex.android.start.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Controllers of every activity launched in the current test, in launch order, so
     * started.last() is the most recent one.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    private fun launch(): ScreenDriver {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started += controller
        return ScreenDriver(controller.get())
    }

    @After
    fun tearDown() {
        started.forEach { it.pause().stop().destroy() }
        launch().idle()
    }

    private fun legalPrefs() =
        RuntimeEnvironment.getApplication().getSharedPreferences("grab_ai_legal", Context.MODE_PRIVATE)

    @Test
    fun splashThenDeclineFinishesAndStoresNothing() {
        val screen = launch()
        assertTrue(screen.texts().contains("Obtabex"))
        // One simulated second is enough to pass the splash; the next assertion proves it by the
        // app name no longer showing.
        screen.idle(1000)
        assertFalse(screen.texts().contains("Obtabex"))
        screen.tap("不同意")
        // Declining must finish the activity and must leave the acceptance key unwritten.
        assertTrue(started.last().get().isFinishing)
        assertFalse(legalPrefs().contains("eulaAccepted20260606"))
    }

    @Test
    fun acceptShowsTheAppAndIsRememberedOnTheNextStart() {
        val screen = launch()
        screen.idle(1000)
        screen.tap("同意并继续")
        assertTrue(screen.texts().contains("Connect WS"))
        assertTrue(legalPrefs().getBoolean("eulaAccepted20260606", false))

        // The second launch reads the flag the first one stored, so no decline button may appear
        // and the app opens directly.
        val again = launch()
        again.idle(1000)
        assertFalse(again.texts().contains("不同意"))
        assertTrue(again.texts().contains("Connect WS"))
    }

    @Test
    fun savedConfigIsKeptAcrossARestart() {
        // Storing the acceptance flag in advance skips the consent prompt, so the config form
        // shows as soon as the splash ends.
        legalPrefs().edit().putBoolean("eulaAccepted20260606", true).commit()
        val screen = launch()
        screen.idle(1000)
        screen.type("Windows Agent URL", "http://base.test:8787")
        screen.tap("Relay mode")
        screen.type("Relay room", "room-7")
        screen.tap("Save")
        assertTrue(screen.texts().contains("Config saved"))

        val again = launch()
        again.idle(1000)
        assertTrue(again.texts().contains("http://base.test:8787"))
        assertTrue(again.texts().contains("room-7"))
        // The Relay mode toggle is saved as relayEnabled in the cli_on_hand preferences, separate
        // from the consent preferences.
        assertEquals(
            true,
            RuntimeEnvironment.getApplication().getSharedPreferences("cli_on_hand", Context.MODE_PRIVATE)
                .getBoolean("relayEnabled", false),
        )
    }
}
