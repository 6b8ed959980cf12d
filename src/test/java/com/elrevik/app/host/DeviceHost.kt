package com.elrevik.app.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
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
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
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
 * networks in range and keeps the main looper running in real time. It shows the activity that the
 * app starts, covers the app with any other app's screen that it opens until back, and closes a
 * finished activity. It reads the screen from the Compose semantics of every window, with what the
 * device itself shows (toasts, notifications, lock task), and acts on the topmost window as a user
 * (or an accessibility service) would.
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

    /** The intent of another app's screen that the app opened, shown over the app until back. */
    var otherScreen: Intent? = null
        private set

    /** Toasts now shown, with the time each goes. */
    private val toasts = mutableListOf<Pair<String, Long>>()
    private var toastsSeen = 0
    private var rebootsBeforeBoot = 0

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
        scenario = launch(Intent(app, MainActivity::class.java))
        tick()
        return this
    }

    /** Shows [content] alone, as a caller of a public composable would. */
    fun show(content: @Composable () -> Unit): DeviceHost {
        prepare()
        scenario = launch(Intent(app, ComponentActivity::class.java)).onActivity { it.setContent(content = content) }
        tick()
        return this
    }

    /**
     * Launches the activity of [intent]. Its window draws its first frame at once; once it is up,
     * frames come every 16 ms of the clock, as on a screen, not back to back.
     */
    private fun launch(intent: Intent): ActivityScenario<ComponentActivity> {
        ShadowChoreographer.setPaused(false)
        return ActivityScenario.launch<ComponentActivity>(intent).also {
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            ShadowChoreographer.setPaused(true)
        }
    }

    /** The app's activity on the device, if one is open. */
    fun activity(): Activity? {
        var activity: Activity? = null
        scenario?.onActivity { activity = it }
        return activity
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Ends what the device runs for the app: its services and its activity. */
    fun stop() {
        services.values.forEach { it.destroy() }
        services.clear()
        scenario?.close()
        scenario = null
    }

    private val powerManager get() = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)

    /**
     * Restarts the device as a phone does: the app's activity and services end, what it stored
     * stays, the screen and notifications are cleared, and BOOT_COMPLETED is delivered.
     */
    fun boot() {
        stop()
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app).clearStartedServices()
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        otherScreen = null
        toasts.clear()
        rebootsBeforeBoot = powerManager.timesRebooted
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        tick()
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
        // The app's own activity comes to the front; another app's screen covers the app.
        while (true) {
            val intent = application.nextStartedActivity ?: break
            // The permission dialog is answered below, or by the test itself.
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            if (intent.component?.packageName == app.packageName) {
                otherScreen = null
                if (scenario == null) scenario = launch(intent) else scenario!!.moveToState(Lifecycle.State.RESUMED)
            } else {
                otherScreen = intent
                scenario?.moveToState(Lifecycle.State.CREATED)
            }
        }
        if (activity()?.isFinishing == true) {
            scenario!!.close()
            scenario = null
        }
        val shownToasts = application.shownToasts
        shownToasts.drop(toastsSeen).forEach { toast ->
            val shownFor = if (toast.duration == Toast.LENGTH_LONG) 3500 else 2000
            toasts += ReflectionHelpers.getField<String>(shadowOf(toast), "text") to System.currentTimeMillis() + shownFor
        }
        toastsSeen = shownToasts.size
        toasts.removeAll { it.second < System.currentTimeMillis() }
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

    /**
     * The merged semantics nodes of every window of the app now shown (none while another app's
     * screen covers it), in drawing order; with [topmost], of the topmost window only, the one that
     * a touch reaches.
     */
    private fun nodes(topmost: Boolean = false): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> view.children.flatMap(::roots).toList()
            else -> emptyList()
        }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        if (otherScreen != null) return emptyList()
        val shown = windows().filter { window -> window.isAttachedToWindow && staleWindows.none { it === window } }
            .map(::roots).filter { it.isNotEmpty() }
        return (if (topmost) shown.takeLast(1) else shown).flatten().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    private fun SemanticsNode.description() = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")

    private fun SemanticsNode.isSwitch() = config.getOrNull(SemanticsProperties.Role) == Role.Switch

    /** The texts, fields, switches and buttons now shown, one a line, then what the device shows. */
    fun screen(): List<String> = nodes().mapNotNull { node ->
        val texts = node.text()
        val field = node.config.getOrNull(SemanticsProperties.EditableText)
        when {
            field != null -> "field ${texts ?: ""}: $field"
            node.isSwitch() -> "switch " + if (node.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On) "on" else "off"
            node.config.getOrNull(SemanticsProperties.Role) == Role.Button -> "button ${texts ?: node.description() ?: ""}"
            texts != null -> "text $texts"
            node.description() != null -> "icon ${node.description()}"
            else -> null
        }
    } + device()

    /** The device's own lines: toasts, notifications, lock task, another app's screen, a closed app, a reboot. */
    private fun device(): List<String> {
        val lockTask = activity()?.let { shadowOf(it).isLockTask } == true
        return toasts.map { "toast ${it.first}" } +
            notifications().map {
                "notification ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            } +
            listOfNotNull(
                "lock task".takeIf { lockTask },
                otherScreen?.let { "other app ${it.action ?: it.component?.flattenToShortString()}" },
                "app closed".takeIf { scenario == null },
                "reboot asked".takeIf { powerManager.timesRebooted > rebootsBeforeBoot },
            )
    }

    fun shows(text: String) = nodes().any { it.text()?.contains(text) == true || it.config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true }

    /**
     * What [find] finds in the topmost window, looked for as a person does while the screen
     * settles (a closing menu can stay on top for some frames): null after a second.
     */
    private fun <T> onTop(find: (List<SemanticsNode>) -> T?): T? {
        repeat(50) {
            find(nodes(topmost = true))?.let { return it }
            tick()
        }
        return null
    }

    /** Taps the element showing [text] (or described so) in the topmost window: the exact text first, else a part. */
    fun click(text: String) {
        val node = onTop { nodes ->
            nodes.firstOrNull { it.text() == text || it.description() == text }
                ?: nodes.firstOrNull { it.text()?.contains(text) == true }
        } ?: throw AssertionError("nothing shows '$text'")
        val target = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("'$text' is not clickable")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        repeat(5) { tick() }
    }

    /** Taps the [index]th switch of the topmost window. */
    fun toggle(index: Int) {
        val node = onTop { nodes -> nodes.filter { it.isSwitch() }.getOrNull(index) } ?: throw AssertionError("no switch $index")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        tick()
    }

    /** Taps the first switch after the text [text] in the topmost window. */
    fun toggle(text: String) {
        val index = onTop { nodes ->
            val at = nodes.indexOfFirst { it.text()?.contains(text) == true }
            if (at < 0) null else nodes.take(at).count { it.isSwitch() }
        } ?: throw AssertionError("nothing shows '$text'")
        toggle(index)
    }

    private fun field(label: String, nodes: List<SemanticsNode>) =
        nodes.firstOrNull { SemanticsActions.SetText in it.config && it.text()?.contains(label) == true }

    fun type(label: String, text: String) {
        val node = onTop { field(label, it) } ?: throw AssertionError("no field '$label'")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        tick()
    }

    /** Presses back: it closes another app's screen and brings the app back, else the app gets it. */
    fun back() {
        when {
            otherScreen != null -> {
                otherScreen = null
                scenario?.moveToState(Lifecycle.State.RESUMED)
            }
            scenario == null -> throw AssertionError("the app is closed")
            else -> Espresso.pressBackUnconditionally()
        }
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
                val n = onTop { nodes -> (parts.size - 1 downTo 1).firstOrNull { field(parts.take(it).joinToString(" "), nodes) != null } }
                    ?: throw AssertionError("no field in '$rest'")
                type(parts.take(n).joinToString(" "), parts.drop(n).joinToString(" "))
            }
            "toggle" -> toggle(rest)
            "back" -> back()
            "boot" -> boot()
            "network" -> network(rest == "on")
            "wifi" -> rest.split(Regex("\\s+"), limit = 3).let { wifi(it[0], it[1].toInt(), it.getOrElse(2) { "" }) }
            "wait" -> wait(rest.toDouble())
            "quit" -> return false
            "" -> {}
            else -> println("? screen | click TEXT | type LABEL TEXT | toggle TEXT | back | boot | network on|off | wifi SSID DBM CAPS | wait SECONDS | quit")
        }
        return true
    }
}
