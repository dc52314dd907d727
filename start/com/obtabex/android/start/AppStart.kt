package com.obtabex.android.start

import com.obtabex.android.MainActivity
import com.obtabex.android.stubs.StandInDownloads
import com.obtabex.android.stubs.StandInServer
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the stand-in Base and Relay (stubs/server) and MainActivity in its host,
 * Robolectric, then does a person's actions read from the script file named by -Dstart.script,
 * one a line, and prints the screen's texts at the end:
 *
 *     tap TEXT | longpress TEXT | type LABEL=VALUE | wait MILLIS | print | read NAME
 *     camera grant | camera deny (answer the app's permission request) | camera PICTURE (what the camera sees)
 *     session N NAME (someone at stand-in Base N starts a session)
 *     pick PATH (answers the open file picker) | downloads (lists the files saved into Downloads)
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val server = StandInServer().start()
        println("Stand-in Base ${server.baseUrl}, Relay ${server.relayUrl} (room ${server.room})")
        val downloads = StandInDownloads.install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ScreenDriver(controller.get())
        fun print() = println(screen.texts().joinToString("\n", "--- screen ---\n", "\n--------------"))
        File(System.getProperty("start.script")).readLines().map(String::trim).filter(String::isNotEmpty).forEach { line ->
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            println("> $line")
            when (command) {
                "tap" -> screen.tap(argument)
                "longpress" -> screen.longPress(argument)
                "type" -> screen.type(argument.substringBefore('='), argument.substringAfter('='))
                "wait" -> {
                    val until = System.currentTimeMillis() + argument.toLong()
                    screen.waitUntil(argument.toLong()) { System.currentTimeMillis() >= until }
                }
                "print" -> print()
                "session" -> server.bases[argument.substringBefore(' ').toInt() - 1]
                    .handle("POST", "/api/sessions", JSONObject().put("name", argument.substringAfter(' ')), "direct")
                "camera" -> if (argument == "grant" || argument == "deny") screen.answerPermission(argument == "grant") else System.setProperty("standin.camera.picture", argument)
                // The text of the newest file saved into Downloads whose name contains NAME.
                "read" -> println(downloads.files.lastOrNull { argument in it.name }?.readText() ?: "no download named $argument")
                "pick" -> screen.pick(File(argument))
                "downloads" -> downloads.files.forEach { println("Downloads: ${it.name} ${it.length()} bytes") }
                else -> println("unknown command: $command")
            }
        }
        print()
        controller.pause().stop().destroy()
        screen.idle()
        server.stop()
    }
}
