package com.elrevik.app.host

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app in Robolectric with DeviceHost playing the phone, and reads commands on standard
 * input (see README.md). Run with `bash scripts/launch.sh`.
 */
fun main() {
    val result = JUnitCore().run(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** On the kiosk's own screen size, as the tests that list networks and history use it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AppLauncher {
    @Test
    fun run() {
        val host = DeviceHost().start()
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(commands::put)
            commands.put("quit")
        }
        println("ready")
        while (true) {
            val line = commands.poll(20, TimeUnit.MILLISECONDS)
            if (line == null) {
                host.tick(0)
                continue
            }
            val more = try {
                host.command(line).also { println("ok") }
            } catch (e: Throwable) {
                println("error: ${(e.message ?: e.toString()).lineSequence().first()}")
                true
            }
            if (!more) break
        }
    }
}
