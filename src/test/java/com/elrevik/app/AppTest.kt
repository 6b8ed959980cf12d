package com.elrevik.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.elrevik.app.host.DeviceHost
import com.elrevik.app.host.MqttPeer
import com.elrevik.app.mqtt.MqttService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app's tests share: the device stand-in, the broker peer and a few waits. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val host = DeviceHost(compose)
    private val peerStarted = lazy { MqttPeer() }
    val peer by peerStarted

    @After
    fun stopDevice() {
        host.stop()
        if (peerStarted.isInitialized()) peer.close()
    }

    /**
     * Starts the app as configured on an earlier run, with [monitorId] saved, the permissions
     * granted and the broker on this machine, and waits for the main screen.
     */
    fun startConnected(monitorId: String = "A12", vararg prefs: Pair<String, Any>) {
        launchConfigured(monitorId, *prefs)
        assertShows("Sin alertas activas")
    }

    fun launchConfigured(monitorId: String = "A12", vararg prefs: Pair<String, Any>) {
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

    fun notifications() =
        shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    fun alarm(payload: String, monitorId: String = "A12") = peer.publish("elea/alarm/$monitorId", payload)
}
