package com.elrevik.app.mqtt

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.elrevik.app.AppTest
import com.elrevik.app.models.EventType
import com.elrevik.app.utils.loadHistoryEvents
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MqttServiceTest : AppTest() {
    private fun alertNotifications() = host.notifications().filter { it.channelId == NotificationHelper.CHANNEL_ID_ALERTS }

    private fun serviceText() = host.notifications().lastOrNull { it.channelId == NotificationHelper.CHANNEL_ID_SERVICE }
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Waits until the service has published the event of its [alarms]th alarm, which it does after
     * posting the alarm's sound to the main thread, and then for the sound, whose wait runs the main
     * thread first: a reset sent sooner can stop the sound before that post starts it again.
     */
    private fun soundStartedFor(alarms: Int) =
        host.waitUntil(5.0) { peer.events("alarm").size == alarms } && host.waitUntil(5.0) { sounding() }

    @Test
    fun connectsAndShowsTheMainScreen() {
        launchConfigured()
        assertTrue(host.shows("Sin conexión"))
        assertShows("Sin alertas activas")
        assertTrue(host.waitUntil(5.0) { serviceText() == "Conectado" })
    }

    @Test
    fun bootStartsTheServiceThatOpensMainActivityAfterConnecting() {
        host.prepare()
        host.prefs.edit().putString("monitor_id", monitor).putString("mqtt_host", "127.0.0.1").commit()
        host.boot()
        assertTrue(host.services.containsKey(MqttService::class.java.name))
        assertNull(host.scenario)
        assertShows("Sin alertas activas")
    }

    @Test
    fun waitsForAMonitorId() {
        host.prepare()
        host.app.startForegroundService(Intent(host.app, MqttService::class.java))
        assertTrue(host.waitUntil(5.0) { serviceText() == "Esperando configuración del Monitor ID" })
    }

    @Test
    fun publishesAKeepaliveEvery30Seconds() {
        startConnected()
        assertTrue(host.waitUntil(40.0) { peer.messages.any { it.startsWith("elea/dev/${host.deviceId}/keepalive ") } })
        val keepalive = JSONObject(peer.messages.first { it.contains("/keepalive ") }.substringAfter(' '))
        assertEquals("ONLINE", keepalive.getString("status"))
        assertEquals(host.deviceId, keepalive.getString("monitor"))
        listOf("timestamp", "MAC", "IP", "RSSI", "SSID").forEach { assertTrue(it, keepalive.has(it)) }
    }

    @Test
    fun showsSoundsStoresAndReportsAnAlarm() {
        startConnected()
        alarm("""{"event_type":1,"event_name":"PULSADOR","device_info":"Sala 3","message":"Alarma en sala 3"}""")
        assertShows("Alarma en sala 3")
        assertTrue(host.shows("PULSADOR - Sala 3") && host.shows("Alert") && host.shows("ALARMA"))
        assertTrue(host.waitUntil(5.0) { sounding() })
        assertTrue(player()!!.isLooping)
        assertEquals(1, alertNotifications().size)
        val event = loadHistoryEvents(host.app).single()
        assertEquals(EventType.ALARM, event.type)
        assertEquals("PULSADOR - Sala 3", event.text)
        assertTrue(host.waitUntil(5.0) { peer.events("alarm").isNotEmpty() })
    }

    @Test
    fun countsAlarmsAndListsThemNewestFirst() {
        startConnected()
        alarm("Primera alarma")
        assertShows("Primera alarma")
        alarm("Segunda alarma")
        assertShows("ALARMA 1/2")
        assertTrue(host.shows("+1") && host.shows("Info"))
        host.click("+1")
        assertShows("TODAS LAS ALARMAS (2)")
        val texts = host.screen()
        assertTrue(texts.indexOfFirst { it.contains("Segunda alarma") } < texts.indexOfFirst { it.contains("Primera alarma") })
        host.click("Volver")
        assertShows("ALARMA 1/2")
        assertFalse(host.shows("TODAS LAS ALARMAS"))
    }

    @Test
    fun silenceStopsTheSoundAndDismissRemovesTheAlarm() {
        startConnected()
        alarm("Alarma en sala 3")
        assertShows("SILENCIAR")
        assertTrue(host.waitUntil(5.0) { sounding() })
        host.click("SILENCIAR")
        assertTrue(host.waitUntil(5.0) { !sounding() })
        assertTrue(host.shows("Alarma en sala 3"))
        assertEquals(1, alertNotifications().size)
        host.click("DESCARTAR")
        assertGone("Alarma en sala 3")
        assertTrue(host.waitUntil(5.0) { alertNotifications().isEmpty() })
        assertFalse(sounding())
    }

    @Test
    fun resetClearsEveryAlarm() {
        startConnected()
        alarm("Alarma uno")
        alarm("Alarma dos")
        assertShows("ALARMA 1/2")
        assertTrue(soundStartedFor(2))
        alarm("ReSeT")
        assertGone("ALARMA")
        for ((done, reset) in listOf("""{"event_type":4}""", """{"type":"reset"}""").withIndex()) {
            // The service cancels the alert notification on its own thread after the reset
            // broadcast and publishes the reset event last: the count is read once that is out.
            assertTrue(host.waitUntil(5.0) { peer.events("reset").size == done + 1 })
            val notified = alertNotifications().size
            alarm("Alarma tres")
            assertShows("Alarma tres")
            assertTrue(soundStartedFor(3 + done) && alertNotifications().size == notified + 1)
            alarm(reset)
            assertGone("Alarma tres")
            assertTrue(host.waitUntil(5.0) { alertNotifications().size == notified && !sounding() })
        }
        assertEquals(3, loadHistoryEvents(host.app).count { it.type == EventType.RESET })
        assertTrue(host.waitUntil(5.0) { peer.events("reset").size == 3 })
    }

    /**
     * Starts a broker of the test's own on 127.0.0.2, so that it can be stopped and started again;
     * without [anonymous], it refuses every client.
     */
    private fun broker(anonymous: Boolean = true): Process {
        val config = java.io.File.createTempFile("mosquitto", ".conf")
        config.writeText("listener 1883 127.0.0.2\nallow_anonymous $anonymous\n")
        return ProcessBuilder("mosquitto", "-c", config.path).start().also { Thread.sleep(500) }
    }

    /** Stops a broker and waits until it has exited, so that the next one can bind its address. */
    private fun Process.stop() {
        destroy()
        waitFor()
    }

    @Test
    fun reconnectsOnceTheBrokerIsBack() {
        var broker = broker()
        try {
            startConnected(monitor, "mqtt_host" to "127.0.0.2")
            broker.stop()
            assertShows("Sin conexión")
            broker = broker()
            assertShows("Sin alertas activas", 40.0)
        } finally {
            broker.stop()
        }
    }

    @Test
    fun connectsAgainOnceTheLastReconnectionIsRefused() {
        // The test's own broker refuses every client until it is started again letting them in.
        var broker = broker(false)
        try {
            host.prepare()
            host.prefs.edit().putString("monitor_id", monitor).putString("mqtt_host", "127.0.0.2").commit()
            host.app.startForegroundService(Intent(host.app, MqttService::class.java))
            // Ten reconnections 1 s to 512 s apart, each refused: the clock moves on 10 s at a time.
            assertTrue(host.waitUntil(60.0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
                serviceText() == "Reconexión fallida. Configure manualmente la red."
            })
            broker.stop()
            broker = broker(true)
            assertTrue(host.waitUntil(20.0) { serviceText() == "Conectado" })
        } finally {
            broker.stop()
        }
    }
}
