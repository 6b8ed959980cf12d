package com.elrevik.app.host

import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.elrevik.app.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Stand-in for the phone around the app under Robolectric: it does the device's part and no more.
 * It sets the ANDROID_ID, gives a connected and validated network, creates and starts each service
 * that the app starts (and destroys it when the app stops it), answers permission requests as a
 * user tapping Allow, tells ShadowMediaPlayer about the raw sounds, answers WiFi scans with the
 * networks in range and keeps the main looper running in real time. The launcher (AppLauncher) and
 * the tests share it.
 */
class DeviceHost(val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    val services = mutableMapOf<String, ServiceController<out Service>>()
    var scenario: ActivityScenario<MainActivity>? = null
    private var startId = 0
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null
    private val answeredScans = mutableListOf<BroadcastReceiver>()
    private val networksInRange = mutableListOf<ScanResult>()
    private var lastTick = System.currentTimeMillis()

    /** False while a test answers the permission requests itself. */
    var allowPermissions = true

    /** Prepares the device: its id, a connected network, the raw sounds. */
    fun prepare(): DeviceHost {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        network(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        compose.mainClock.autoAdvance = false
        return this
    }

    /** Prepares the device and launches MainActivity as the launcher icon would. */
    fun start(): DeviceHost {
        prepare()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tick()
        return this
    }

    /** Ends what the device runs for the app: its services and its activity. */
    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
        scenario?.close()
    }

    fun network(on: Boolean) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /** A network in range, as the next scan reports it. */
    fun wifi(ssid: String, dbm: Int, capabilities: String) {
        networksInRange += ScanResult().apply {
            SSID = ssid
            BSSID = "02:00:00:00:00:%02x".format(networksInRange.size)
            level = dbm
            frequency = 2437
            this.capabilities = capabilities
        }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(networksInRange.toList())
    }

    /** One step of the device: started and stopped services, permission requests, WiFi scans. */
    fun pump() {
        val application = shadowOf(app)
        while (true) {
            val intent = application.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        while (true) {
            val intent = application.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        if (allowPermissions) scenario?.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && request !== answeredPermissions) {
                answeredPermissions = request
                application.grantPermissions(*request.requestedPermissions)
                val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
            }
        }
        val scanners = application.registeredReceivers
            .filter { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) }
            .map { it.broadcastReceiver }
        answeredScans.retainAll { receiver -> scanners.any { it === receiver } }
        if (scanners.any { receiver -> answeredScans.none { it === receiver } }) {
            answeredScans += scanners
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        }
    }

    /** Waits [millis], then moves the main looper and the UI clock on by the real time passed. */
    fun tick(millis: Long = 20) {
        Thread.sleep(millis)
        val now = System.currentTimeMillis()
        val elapsed = (now - lastTick).coerceIn(1, 1000)
        lastTick = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed))
        compose.mainClock.advanceTimeBy(elapsed)
        pump()
    }

    fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) tick()
    }

    /** Runs the device until [condition] holds; false after [seconds]. */
    fun waitUntil(seconds: Double = 20.0, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            tick()
            if (condition()) return true
        }
        return false
    }

    /** The texts, fields and buttons now shown, one a line. */
    fun screen(): List<String> {
        val lines = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            val config = node.config
            val texts = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val field = config.getOrNull(SemanticsProperties.EditableText)
            when {
                field != null -> lines += "field ${texts ?: ""}: $field"
                config.getOrNull(SemanticsProperties.Role) == Role.Button -> lines += "button ${texts ?: description ?: ""}"
                texts != null -> lines += "text $texts"
                description != null -> lines += "icon $description"
            }
            node.children.forEach(::visit)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::visit)
        return lines
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        val exact = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        val nodes = if (exact.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasText(text, substring = true)) else exact
        nodes[0].performClick()
        tick()
    }

    private fun field(label: String) = hasSetTextAction() and hasText(label, substring = true)

    fun type(label: String, text: String) {
        compose.onAllNodes(field(label))[0].performTextReplacement(text)
        tick()
    }

    fun back() {
        Espresso.pressBackUnconditionally()
        tick()
    }

    /** Runs one launcher command; false for quit. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        val rest = words.getOrElse(1) { "" }
        when (words[0]) {
            "screen" -> screen().forEach(::println)
            "click" -> click(rest)
            "type" -> {
                // The label is the longest run of leading words that names a field.
                val parts = rest.split(" ")
                val n = (parts.size - 1 downTo 1).first { i ->
                    compose.onAllNodes(field(parts.take(i).joinToString(" "))).fetchSemanticsNodes().isNotEmpty()
                }
                type(parts.take(n).joinToString(" "), parts.drop(n).joinToString(" "))
            }
            "back" -> back()
            "network" -> network(rest == "on")
            "wifi" -> rest.split(Regex("\\s+"), limit = 3).let { wifi(it[0], it[1].toInt(), it.getOrElse(2) { "" }) }
            "wait" -> wait(rest.toDouble())
            "quit" -> return false
            "" -> {}
            else -> println("? screen | click TEXT | type LABEL TEXT | back | network on|off | wifi SSID DBM CAPS | wait SECONDS | quit")
        }
        return true
    }

    companion object {
        const val DEVICE_ID = "a1b2c3d4e5f60718"
    }
}
