package com.elrevik.app.host

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The other side of the broker for the tests: it records what the app publishes under elea/dev/
 * (with mosquitto_sub) and publishes alarms and commands (with mosquitto_pub).
 */
class MqttPeer(private val broker: String = "127.0.0.1") : Closeable {
    /** "topic payload", one per message received. */
    val messages = CopyOnWriteArrayList<String>()
    private val subscriber = ProcessBuilder("mosquitto_sub", "-h", broker, "-t", "elea/dev/#", "-v")
        .redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { subscriber.inputStream.bufferedReader().forEachLine { messages += it } }
    }

    fun publish(topic: String, payload: String) {
        ProcessBuilder("mosquitto_pub", "-h", broker, "-t", topic, "-m", payload).inheritIO().start().waitFor()
    }

    /** The payloads of the events of [type] that the device published. */
    fun events(type: String) = messages.filter { it.contains("/event ") && it.contains("\"type\":\"$type\"") }

    override fun close() {
        subscriber.destroy()
    }
}
