package com.elrevik.app

import android.Manifest
import android.media.MediaPlayer
import com.elrevik.app.host.DeviceHost
import com.elrevik.app.host.MqttPeer
import com.elrevik.app.mqtt.MqttService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app's tests share: the device stand-in, the broker peer and a few waits. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val host = DeviceHost()

    /** This test's monitor ID, so that no other test's client takes its alarms. */
    val monitor = "A12-" + host.deviceId.take(4)
    private val peerStarted = lazy { MqttPeer() }
    val peer by peerStarted

    @After
    fun stopDevice() {
        val connected = host.services.values.any { (it.get() as? MqttService)?.mqttClient != null }
        host.stop()
        if (connected) {
            // KMQTT sends the stopped service's DISCONNECT only with its next packet: a session of
            // the same device id makes the broker drop it now, and its last status broadcast ends
            // here rather than in the next test.
            ProcessBuilder("mosquitto_sub", "-h", "127.0.0.1", "-i", host.deviceId, "-t", "elea/none", "-W", "1").start().waitFor()
            host.wait(0.5)
        }
        if (peerStarted.isInitialized()) peer.close()
    }

    /**
     * Starts the app as configured on an earlier run, with [monitorId] saved, the permissions
     * granted and the broker on this machine, and waits for the main screen.
     */
    fun startConnected(monitorId: String = monitor, vararg prefs: Pair<String, Any>) {
        launchConfigured(monitorId, *prefs)
        assertShows("Sin alertas activas")
    }

    fun launchConfigured(monitorId: String = monitor, vararg prefs: Pair<String, Any>) {
        peer.messages.clear()
        host.prepare()
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        host.prefs.edit().putString("monitor_id", monitorId).putString("mqtt_host", "127.0.0.1").apply {
            prefs.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }
        }.commit()
        host.start()
    }

    fun assertShows(text: String, seconds: Double = 20.0) =
        assertTrue("'$text' not in:\n" + host.screen().joinToString("\n"), host.waitUntil(seconds) { host.shows(text) })

    fun assertGone(text: String, seconds: Double = 10.0) =
        assertTrue("'$text' still in:\n" + host.screen().joinToString("\n"), host.waitUntil(seconds) { !host.shows(text) })

    fun service() = host.services.values.single().get() as MqttService

    /** The service's alarm player, a private field: what the speaker plays. */
    fun player() = MqttService::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(service()) as MediaPlayer?

    fun sounding() = player()?.isPlaying == true

    fun alarm(payload: String, monitorId: String = monitor) = peer.publish("elea/alarm/$monitorId", payload)
}
