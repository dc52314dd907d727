package com.obtabex.android.start

import com.obtabex.android.MainActivity
import com.obtabex.android.stubs.StandInDownloads
import com.obtabex.android.stubs.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the stand-in Base and Relay (stubs/server) and MainActivity in its host,
 * Robolectric, then does a person's actions read from the script file named by -Dstart.script,
 * one a line, and prints the screen's texts at the end:
 *
 *     tap TEXT | longpress TEXT | type LABEL=VALUE | wait MILLIS | print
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
