package com.elrevik.app.update

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.elrevik.app.AppTest
import com.elrevik.app.models.EventType
import com.elrevik.app.receivers.DeviceAdminReceiver
import com.elrevik.app.utils.loadHistoryEvents
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The commands on elea/dev/<id>/cmd. */
class RemoteCommandTest : AppTest() {
    private fun command(json: String) = peer.publish("elea/dev/${host.deviceId}/cmd", json)

    private fun update(url: String, sha256: String? = null, versionCode: Int = 4) =
        command("""{"type":"update","version":"0.$versionCode","versionCode":$versionCode,"url":"$url"""" +
            (sha256?.let { ""","sha256":"$it"""" } ?: "") + "}")

    private fun assertEvent(type: String, text: String = "") =
        assertTrue(peer.messages.joinToString("\n"), host.waitUntil(20.0) { peer.events(type).any { it.contains(text) } })

    @Test
    fun updateToTheInstalledVersionIsNotNeeded() {
        startConnected()
        update("https://127.0.0.1:1/update.apk", versionCode = 3)
        assertEvent("update_not_needed")
    }

    @Test
    fun updateOverPlainHttpIsRefused() {
        startConnected()
        update("http://127.0.0.1:1/update.apk")
        assertEvent("update_error", "HTTPS")
    }

    @Test
    fun installResultIsPublishedAndRecordedOnlyOnSuccess() {
        startConnected()
        fun result(status: Int) = host.app.sendBroadcast(
            Intent(host.app, UpdateInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
        )
        result(PackageInstaller.STATUS_FAILURE_INVALID)
        host.wait(2.0)
        assertTrue(peer.events("update_completed").isEmpty() && loadHistoryEvents(host.app).isEmpty())
        result(PackageInstaller.STATUS_SUCCESS)
        assertEvent("update_completed", "v0.3")
        assertTrue(host.waitUntil(5.0) { loadHistoryEvents(host.app).any { it.type == EventType.CONFIG_CHANGE } })
    }

    @Test
    fun rebootCommandAsDeviceOwner() {
        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(host.app, DeviceAdminReceiver::class.java))
        startConnected()
        command("""{"type":"reboot"}""")
        assertEvent("reboot_requested")
        assertTrue(host.waitUntil(5.0) { ShadowLog.getLogsForTag("MqttService").any { it.msg.contains("Reiniciando dispositivo") } })
    }

    @Test
    fun unknownAndMalformedCommands() {
        startConnected()
        command("""{"type":"bailar"}""")
        assertTrue(host.waitUntil(10.0) { ShadowLog.getLogsForTag("MqttService").any { it.msg == "Comando desconocido: bailar" } })
        command("esto no es JSON")
        assertEvent("command_error")
    }
}
