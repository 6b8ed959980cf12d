/*
 * Publishes commands on the device's cmd topic through the test peer and waits for the events the
 * app publishes back, covering update, reboot, and unknown or malformed input. For updates,
 * serveUpdate starts a local openssl process that serves the APK, and stopServer ends it after
 * each test. installedSignedBy sets the certificate the package manager reports for the app, and
 * these tests call it before startConnected. Install outcomes reach UpdateInstallReceiver either
 * through the session's status receiver or as a direct broadcast.
 */
package com.elrevik.app.update

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import com.elrevik.app.AppTest
import com.elrevik.app.host.ShadowIncrementalManager
import com.elrevik.app.models.EventType
import com.elrevik.app.receivers.DeviceAdminReceiver
import com.elrevik.app.utils.loadHistoryEvents
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * The commands on elea/dev/<id>/cmd. The update is served over HTTPS by openssl on this machine
 * with the test certificate in test-classes/update, which the JVM trusts through the
 * javax.net.ssl.trustStore setting in the pom; the JDK's own TLS talks to it, not Conscrypt's.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [ShadowIncrementalManager::class])
class RemoteCommandTest : AppTest() {
    /**
     * The folder holding update.apk, found on the test classpath. openssl runs in it, so
     * server.pem and update.apk resolve by relative name.
     */
    private val updateFiles = File(javaClass.getResource("/update/update.apk")!!.toURI()).parentFile
    private val apk = File(updateFiles, "update.apk")
    /**
     * Lowercase hex of the APK's SHA-256, two digits per byte, 64 characters in all.
     */
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    private var server: Process? = null

    @After
    fun stopServer() {
        // Ends the openssl process so that no server outlives its test. It is null when no update
        // was served.
        server?.destroy()
    }

    /** Serves update.apk over HTTPS on 127.0.0.1 and gives its URL. */
    private fun serveUpdate(): String {
        // Binding port 0 lets the system pick a free port, which is released at once for openssl
        // to take.
        val port = ServerSocket(0).use { it.localPort }
        // With -WWW, openssl serves files from its working directory by path, so /update.apk maps
        // to the file beside server.pem.
        server = ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:$port", "-cert", "server.pem", "-WWW", "-quiet")
            .directory(updateFiles).redirectErrorStream(true).start()
        // Retries a connection for up to 10 seconds, until openssl is listening.
        assertTrue(host.waitUntil(10.0) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess })
        return "https://127.0.0.1:$port/update.apk"
    }

    /** The app's signing certificate as the device has it installed. */
    private fun installedSignedBy(certificate: String) {
        // Replaces the signatures on the app's own package info with the DER certificate read from
        // the update folder.
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).signatures =
            arrayOf(Signature(File(updateFiles, certificate).readBytes()))
    }

    private fun sessions() = host.app.packageManager.packageInstaller.allSessions
    private fun command(json: String) = peer.publish("elea/dev/${host.deviceId}/cmd", json)

    /**
     * Builds the update command JSON, with version 0.4 and versionCode 4 by default and sha256
     * only when given. For example, update("u", "ab") sends
     * {"type":"update","version":"0.4","versionCode":4,"url":"u","sha256":"ab"}.
     */
    private fun update(url: String, sha256: String? = null, versionCode: Int = 4) =
        command("""{"type":"update","version":"0.$versionCode","versionCode":$versionCode,"url":"$url"""" +
            (sha256?.let { ""","sha256":"$it"""" } ?: "") + "}")

    /**
     * Waits up to 20 seconds for an event of the given type that contains the text, and the empty
     * default matches any such event. On failure the message lists every peer message.
     */
    private fun assertEvent(type: String, text: String = "") =
        assertTrue(peer.messages.joinToString("\n"), host.waitUntil(20.0) { peer.events(type).any { it.contains(text) } })

    @Test
    fun updateToTheInstalledVersionIsNotNeeded() {
        startConnected()
        // Nothing listens on port 1, so the expected event has to come from the version check
        // alone.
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
    fun updateWithAWrongChecksumIsRefused() {
        installedSignedBy("signer.der")
        startConnected()
        // Sixty-four zeros form a well-shaped digest that cannot match, so no install session may
        // be opened.
        update(serveUpdate(), sha256 = "0".repeat(64))
        assertEvent("update_error", "SHA-256 no coincide")
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun updateSignedAsTheInstalledAppIsInstalled() {
        installedSignedBy("signer.der")
        startConnected()
        // The digest is sent uppercased and still accepted. The APK carries the same certificate
        // as the one set as installed, so one session is opened for Code: 4.
        update(serveUpdate(), sha256 = apkSha256.uppercase())
        assertEvent("update_success", "Code: 4")
        assertEquals(1, sessions().size)
        // The system reports the outcome through the session's status receiver, filling in its extras.
        val session = host.app.packageManager.packageInstaller.openSession(sessions().single().sessionId)
        // The shadow session holds the IntentSender given at commit in its private statusReceiver
        // field, which is reached here by reflection.
        ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")
            .sendIntent(host.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        // As with the direct broadcast below, the completed event names v0.3 rather than the
        // command's 0.4.
        assertEvent("update_completed", "v0.3")
    }

    @Test
    fun updateSignedByAnotherKeyIsRefused() {
        // server.der is the HTTPS certificate, so the installed certificate differs from the APK's
        // and the signature check refuses it.
        installedSignedBy("server.der")
        startConnected()
        update(serveUpdate(), sha256 = apkSha256)
        assertEvent("update_error", "firma")
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun installResultIsPublishedOnlyOnSuccessAndAConfirmationIsShown() {
        startConnected()
        // Sends a status and an optional confirmation intent straight to UpdateInstallReceiver.
        fun result(status: Int, confirmation: Intent? = null) = host.app.sendBroadcast(
            Intent(host.app, UpdateInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirmation)
        )
        result(PackageInstaller.STATUS_FAILURE_INVALID)
        // The two seconds give a failure status time to publish or record something; the next line
        // asserts that it did neither.
        host.wait(2.0)
        assertTrue(peer.events("update_completed").isEmpty() && loadHistoryEvents(host.app).isEmpty())
        result(PackageInstaller.STATUS_SUCCESS)
        assertEvent("update_completed", "v0.3")
        // Success also records a CONFIG_CHANGE history event.
        assertTrue(host.waitUntil(5.0) { loadHistoryEvents(host.app).any { it.type == EventType.CONFIG_CHANGE } })
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        // Pending user action makes the receiver start the confirmation intent it was given.
        assertTrue(host.waitUntil(5.0) { host.otherScreen?.action == "android.content.pm.action.CONFIRM_INSTALL" })
    }

    @Test
    fun rebootCommandAsDeviceOwner() {
        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The reboot command is run with the app made device owner through its
        // DeviceAdminReceiver.
        shadowOf(dpm).setDeviceOwner(ComponentName(host.app, DeviceAdminReceiver::class.java))
        startConnected()
        command("""{"type":"reboot"}""")
        assertEvent("reboot_requested")
        // The reboot is checked through its MqttService log line.
        assertTrue(host.waitUntil(5.0) { ShadowLog.getLogsForTag("MqttService").any { it.msg.contains("Reiniciando dispositivo") } })
    }

    @Test
    fun unknownAndMalformedCommands() {
        startConnected()
        command("""{"type":"bailar"}""")
        // The unknown type is checked through its log line, while text that is not JSON must
        // produce command_error.
        assertTrue(host.waitUntil(10.0) { ShadowLog.getLogsForTag("MqttService").any { it.msg == "Comando desconocido: bailar" } })
        command("esto no es JSON")
        assertEvent("command_error")
    }
}
