package com.elrevik.app.update

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import com.elrevik.app.AppTest
import com.elrevik.app.host.DeviceHost.Companion.DEVICE_ID
import com.elrevik.app.models.EventType
import com.elrevik.app.receivers.DeviceAdminReceiver
import com.elrevik.app.utils.loadHistoryEvents
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The commands on elea/dev/<id>/cmd. The update APK (update.apk, versionCode 4, signed with
 * signer.p12) is served over HTTPS by this test from server.p12, whose certificate the test JVM
 * trusts through javax.net.ssl.trustStore (truststore.p12, set in the pom).
 */
class RemoteCommandTest : AppTest() {
    private val apk = javaClass.getResourceAsStream("/update/update.apk")!!.readBytes()
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var server: HttpsServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun serveApk(): String {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(javaClass.getResourceAsStream("/update/server.p12"), "changeit".toCharArray())
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/update.apk") { exchange ->
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.use { it.write(apk) }
            }
            start()
        }
        return "https://127.0.0.1:${server!!.address.port}/update.apk"
    }

    /** The installed app's signatures, as the device's package manager holds them. */
    private fun installedSignedBy(certificate: ByteArray) {
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).signatures = arrayOf(Signature(certificate))
    }

    private fun signerCertificate() = KeyStore.getInstance("PKCS12").run {
        load(javaClass.getResourceAsStream("/update/signer.p12"), "changeit".toCharArray())
        getCertificate("release").encoded
    }

    private fun command(json: String) = peer.publish("elea/dev/$DEVICE_ID/cmd", json)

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
    fun updateWithAnotherChecksumIsRefused() {
        startConnected()
        update(serveApk(), "0".repeat(64))
        assertEvent("update_error", "SHA-256 no coincide")
    }

    @Test
    fun updateSignedLikeTheAppIsCommittedToThePackageInstaller() {
        installedSignedBy(signerCertificate())
        startConnected()
        update(serveApk(), apkSha256)
        assertEvent("update_success", "Code: 4")
        assertEquals(1, host.app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun updateSignedByAnotherKeyIsRefused() {
        installedSignedBy(byteArrayOf(1, 2, 3))
        startConnected()
        update(serveApk(), apkSha256)
        assertEvent("update_error", "firma")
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
