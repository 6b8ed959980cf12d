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
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.elrevik.app.MainActivity
import java.time.Duration
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the phone around the app under Robolectric: it does the device's part and no more.
 * It sets the ANDROID_ID, gives a connected and validated network, creates and starts each service
 * that the app starts (and destroys it when the app stops it), answers permission requests as a
 * user tapping Allow, tells ShadowMediaPlayer about the raw sounds, answers WiFi scans with the
 * networks in range and keeps the main looper running in real time. It reads the screen from the
 * Compose semantics of every window and acts on it as a user (or an accessibility service) would.
 * The launcher (AppLauncher) and the tests share it.
 */
class DeviceHost {
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    val services = mutableMapOf<String, ServiceController<out Service>>()

    /** This device's ANDROID_ID, its own, as no two devices share one. */
    val deviceId = UUID.randomUUID().toString().replace("-", "").take(16)
    var scenario: ActivityScenario<out ComponentActivity>? = null

    /** Start commands delivered so far. */
    var startId = 0
        private set

    /** False while a test answers the permission requests itself. */
    var allowPermissions = true
    private var answeredPermissions: ShadowActivity.PermissionsRequest? = null
    private val answeredScans = mutableListOf<BroadcastReceiver>()
    private val networksInRange = mutableListOf<ScanResult>()
    private var lastTick = System.currentTimeMillis()

    /** Windows left by an earlier session in this process: not on this device's screen. */
    private var staleWindows = emptyList<View>()

    private fun windows() = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()

    /** Prepares the device: its id, a connected network, the raw sounds. */
    fun prepare(): DeviceHost {
        staleWindows = windows()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        network(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        wifi()
        return this
    }

    /** Prepares the device and launches MainActivity as the launcher icon would. */
    fun start(): DeviceHost {
        prepare()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        refreshEvery16Millis()
        tick()
        return this
    }

    /** Shows [content] alone, as a caller of a public composable would. */
    fun show(content: @Composable () -> Unit): DeviceHost {
        prepare()
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
        refreshEvery16Millis()
        tick()
        return this
    }

    /** Once a window is up, frames come every 16 ms of the clock, as on a screen, not back to back. */
    private fun refreshEvery16Millis() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(true)
    }

    /** Ends what the device runs for the app: its services and its activity. */
    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
        scenario?.close()
        scenario = null
    }

    fun network(on: Boolean) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        (connectivityManager.allNetworks.toList() + connectivityManager.activeNetwork).forEach {
            shadowOf(connectivityManager).setNetworkCapabilities(it, capabilities)
        }
    }

    /** A network in range, as the next scan reports it; none, the networks so far. */
    fun wifi(ssid: String? = null, dbm: Int = 0, capabilities: String = "") {
        if (ssid != null) networksInRange += ScanResult().apply {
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
        // Stops first: a restart is a stop followed by a start.
        while (true) {
            val intent = application.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = application.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.get().onStartCommand(intent, 0, ++startId)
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

    /** Waits [millis], then moves the main looper on by the real time passed. */
    fun tick(millis: Long = 20) {
        Thread.sleep(millis)
        val now = System.currentTimeMillis()
        val elapsed = (now - lastTick).coerceIn(1, 1000)
        lastTick = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed))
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

    /** The merged semantics nodes of every window now shown, in drawing order. */
    private fun nodes(): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> view.children.flatMap(::roots).toList()
            else -> emptyList()
        }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return windows().filter { window -> window.isAttachedToWindow && staleWindows.none { it === window } }
            .flatMap(::roots).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    private fun SemanticsNode.description() = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")

    /** The texts, fields and buttons now shown, one a line. */
    fun screen(): List<String> = nodes().mapNotNull { node ->
        val texts = node.text()
        val field = node.config.getOrNull(SemanticsProperties.EditableText)
        when {
            field != null -> "field ${texts ?: ""}: $field"
            node.config.getOrNull(SemanticsProperties.Role) == Role.Button -> "button ${texts ?: node.description() ?: ""}"
            texts != null -> "text $texts"
            node.description() != null -> "icon ${node.description()}"
            else -> null
        }
    }

    fun shows(text: String) = nodes().any { it.text()?.contains(text) == true || it.config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true }

    /** Taps the element showing [text] (or described so): the exact text first, else a part. */
    fun click(text: String) {
        val nodes = nodes()
        val node = nodes.firstOrNull { it.text() == text || it.description() == text }
            ?: nodes.firstOrNull { it.text()?.contains(text) == true }
            ?: throw AssertionError("nothing shows '$text'")
        val target = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("'$text' is not clickable")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        repeat(5) { tick() }
    }

    /** Taps the [index]th switch on screen. */
    fun toggle(index: Int) {
        nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        tick()
    }

    private fun field(label: String) =
        nodes().firstOrNull { SemanticsActions.SetText in it.config && it.text()?.contains(label) == true }

    fun type(label: String, text: String) {
        val node = field(label) ?: throw AssertionError("no field '$label'")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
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
                val n = (parts.size - 1 downTo 1).first { field(parts.take(it).joinToString(" ")) != null }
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
}
