/*
 * Runs a full-screen kiosk activity that shows MQTT connection state and incoming alarms, and
 * keeps the device unlocked and pinned to the app. onCreate goes through a fixed sequence:
 * lockscreen bypass, the Device Owner policy and permission steps, hiding the system bars, a
 * one-at-a-time runtime permission queue, registering the broadcast receivers, then entering lock
 * task and setting the Compose content. The two receivers write into shared Compose state
 * (mqttConnected and alarmToasts) and into the mute flag, and they save alarm and reset events to
 * history. onResume and onWindowFocusChanged hide the system bars again, and onResume re-enters
 * lock task after unlockTemporarily has left it. The receivers stay registered from onCreate until
 * onDestroy.
 */
package com.elrevik.app

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elrevik.app.models.AlarmPriority
import com.elrevik.app.models.AlarmToast
import com.elrevik.app.models.EventType
import com.elrevik.app.models.HistoryEvent
import com.elrevik.app.mqtt.MqttService
import com.elrevik.app.receivers.DeviceAdminReceiver
import com.elrevik.app.utils.saveHistoryEvent

class MainActivity : ComponentActivity() {
    
    /**
     * Compose state holding the last connected flag received in an ACTION_STATUS broadcast; it
     * starts false until the first such broadcast arrives, and composition reads recompose when it
     * changes.
     */
    internal val mqttConnected = androidx.compose.runtime.mutableStateOf(false)
    /**
     * Compose snapshot list that grows by one entry per ACTION_ALARM_RECEIVED broadcast,
     * duplicates included, and is emptied only by ACTION_ALARM_RESET.
     */
    internal val alarmToasts = androidx.compose.runtime.mutableStateListOf<AlarmToast>() // Lista de alarmas activas
    /**
     * Plain field rather than Compose state, so changing it does not trigger recomposition; inside
     * this file it is only ever set back to false, on each alarm and on each reset.
     */
    internal var isMuted = false // Estado de silencio de alarmas
    /**
     * One-shot flag: unlockTemporarily sets it, and the next onResume consumes it to re-enter lock
     * task.
     */
    private var shouldRelock = false
    private var statusReceiver: BroadcastReceiver? = null
    private var alarmReceiver: BroadcastReceiver? = null
    /**
     * FIFO queue of runtime permissions still waiting to be asked; requestNextPermission takes one
     * entry from the front for each system dialog.
     */
    private val pendingPermissions = mutableListOf<String>()
    /**
     * Incremented after every request, so the codes run 1001, 1002 and so on;
     * onRequestPermissionsResult does not look at the code.
     */
    private var currentRequestCode = 1001

    /**
     * Lock task has to be stopped before startActivity, or the pinned task would not let the
     * target screen come forward. The relock happens later in onResume, not here. If startActivity
     * throws, lock task has already stopped and shouldRelock is already true, so the next onResume
     * still relocks. If stopLockTask itself throws, the flag stays false.
     */
    fun unlockTemporarily(intent: Intent) {
        try {
            stopLockTask()
            shouldRelock = true
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Error al abrir ajustes: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Configura el bypass de lockscreen seg\u00fan versi\u00f3n de Android
     * - Android 8.1+ (API 27+): usa setShowWhenLocked/setTurnScreenOn
     * - Android \u22648.0 (API \u226426): usa m\u00e9todo WindowManager deprecado
     */
    private fun setupLockscreenBypass() {
        // Any exception is logged and swallowed, so onCreate always goes on to the next setup step
        // even when the bypass fails.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                // Android 8.1+ (API 27+)
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                
                // Solicitar dismissal del keyguard
                val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
                // The callback outcomes are only logged; no other code here waits on or reacts to
                // whether the keyguard was actually dismissed.
                keyguardManager.requestDismissKeyguard(this, object : android.app.KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() {
                        android.util.Log.d("MainActivity", "Keyguard dismissed successfully")
                    }
                    override fun onDismissCancelled() {
                        android.util.Log.w("MainActivity", "Keyguard dismiss cancelled by user")
                    }
                    override fun onDismissError() {
                        android.util.Log.e("MainActivity", "Keyguard dismiss error")
                    }
                })
                
                android.util.Log.d("MainActivity", "Lockscreen bypass configurado (Android 8.1+)")
            } else {
                // Android \u22648.0 (API \u226426) - m\u00e9todo deprecado
                @Suppress("DEPRECATION")
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
                android.util.Log.d("MainActivity", "Lockscreen bypass configurado (Android \u22648.0)")
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error configurando bypass de lockscreen: ${e.message}", e)
        }
    }

    /**
     * Deshabilita el keyguard (lockscreen) permanentemente.
     * 
     * IMPORTANTE: Requiere que la app sea Device Owner.
     * Si no lo es, esta función solo lo registra en el log.
     */
    private fun disableKeyguardPermanently() {
        // Runs after setupLockscreenBypass. When the app is not Device Owner, it does nothing
        // beyond logging, and only the per-window bypass above remains in effect.
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
            val adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)
            
            // Solo Device Owner puede deshabilitar el keyguard
            if (dpm.isDeviceOwnerApp(packageName)) {
                // The boolean returned by setKeyguardDisabled only chooses which log line is
                // written; nothing else depends on it.
                val wasDisabled = dpm.setKeyguardDisabled(adminComponent, true)
                if (wasDisabled) {
                    android.util.Log.i("MainActivity", "✅ Keyguard deshabilitado permanentemente (Device Owner)")
                } else {
                    android.util.Log.w("MainActivity", "⚠️  Keyguard ya estaba deshabilitado")
                }
            } else {
                android.util.Log.d("MainActivity", "ℹ️  No es Device Owner, usando solo bypass temporal")
            }
        } catch (e: SecurityException) {
            // Normal si no tiene permisos Device Owner
            android.util.Log.w("MainActivity", "No tiene permisos Device Owner para deshabilitar keyguard: ${e.message}")
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error al deshabilitar keyguard: ${e.message}", e)
        }
    }
    
    /**
     * Configura políticas adicionales de Device Owner si está disponible.
     * - Lock Task Mode sin mensaje de confirmación
     */
    private fun setupDeviceOwnerPolicies() {
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
            val adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)
            
            // Putting this package on the allowlist is what lets the later startLockTask in
            // onCreate pin the task without a user prompt. The call sets the whole allowlist to
            // exactly this one package.
            if (dpm.isDeviceOwnerApp(packageName)) {
                // Permitir que la app use Lock Task Mode sin mostrar mensaje de confirmación
                dpm.setLockTaskPackages(adminComponent, arrayOf(packageName))
                android.util.Log.i("MainActivity", "✅ Lock Task Mode configurado (Device Owner - sin mensaje)")
            } else {
                android.util.Log.d("MainActivity", "ℹ️  No es Device Owner, Lock Task mostrará mensaje de confirmación")
            }
        } catch (e: SecurityException) {
            android.util.Log.w("MainActivity", "No tiene permisos Device Owner para configurar Lock Task: ${e.message}")
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error configurando políticas Device Owner: ${e.message}", e)
        }
    }
    
    /**
     * Auto-otorga permisos necesarios usando Device Owner.
     * Solo funciona si la app es Device Owner.
     */
    private fun autoGrantPermissions() {
        // Has to run before checkAndRequestPermissions in onCreate. Permissions granted here are
        // already held by the time that check runs, so no dialog is shown for them.
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
            val adminComponent = ComponentName(this, DeviceAdminReceiver::class.java)
            
            // Solo funciona si es Device Owner
            if (!dpm.isDeviceOwnerApp(packageName)) {
                android.util.Log.d("MainActivity", "ℹ️  No es Device Owner, permisos deben otorgarse manualmente")
                return
            }
            
            // The grant loop runs only on API 23 and above. The location and WiFi steps below run
            // regardless, each with its own try/catch.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Lista de permisos a auto-otorgar
                val permissionsToGrant = mutableListOf<String>().apply {
                    // Permisos de ubicación
                    add(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    
                    // Permiso de notificaciones
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        add(android.Manifest.permission.POST_NOTIFICATIONS) // Android 13+
                    }
                    
                    // Permiso de almacenamiento (anterior a Android 13)
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                        add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                }
                
                // Counts only successful grants. Example: on API 33 the list is fine location,
                // coarse location and notifications (three entries); if the app already holds
                // coarse location, at most two grants are attempted, and grantedCount ends between
                // 0 and 2.
                var grantedCount = 0
                permissionsToGrant.forEach { permission ->
                    try {
                        // Permissions already granted are skipped, so calling this repeatedly does
                        // not re-grant anything or raise the count.
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            // Device Owner puede otorgar permisos automáticamente
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                // Otorgar mediante el estado de concesión de la política
                                try {
                                    // If the grant is refused or the call fails, the permission is
                                    // logged and skipped, and grantedCount is not incremented.
                                    if (dpm.setPermissionGrantState(adminComponent, packageName, permission,
                                            android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                                        grantedCount++
                                        android.util.Log.i("MainActivity", "✅ Permiso otorgado: $permission")
                                    }
                                } catch (e: Exception) {
                                    android.util.Log.w("MainActivity", "No se pudo otorgar permiso $permission: ${e.message}")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("MainActivity", "No se pudo verificar/otorgar permiso $permission: ${e.message}")
                    }
                }
                
                // The summary is logged only when at least one grant succeeded; when nothing was
                // granted, no summary is written.
                if (grantedCount > 0) {
                    android.util.Log.i("MainActivity", "✅ Total de permisos auto-otorgados: $grantedCount")
                }
            }
            
            // Habilitar ubicación
            try {
                // setLocationEnabled exists only from API 30; on older versions this step is
                // skipped without a log line.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    dpm.setLocationEnabled(adminComponent, true)
                    android.util.Log.i("MainActivity", "✅ Servicios de ubicación habilitados")
                }
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "No se pudo habilitar ubicación: ${e.message}")
            }
            
            // Habilitar WiFi si está deshabilitado
            try {
                // The enable call is made only when WiFi is reported off. Any failure is logged
                // and does not stop the method.
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                if (!wifiManager.isWifiEnabled) {
                    wifiManager.isWifiEnabled = true
                    android.util.Log.i("MainActivity", "✅ WiFi habilitado")
                }
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "No se pudo habilitar WiFi: ${e.message}")
            }
            
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error auto-otorgando permisos: ${e.message}", e)
        }
    }
    
    /**
     * Obtiene la MAC Address del dispositivo WiFi mediante WifiManager.getConnectionInfo().
     */
    fun getDeviceMacAddress(): String {
        // Always returns a String and never throws. The result is a real MAC, "No disponible" when
        // the info is missing or unusable, or "Error: " plus the exception message. Callers have
        // to compare against these texts to tell the cases apart.
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            
            // Obtener información de conexión WiFi
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo != null) {
                val macAddress = wifiInfo.macAddress
                
                // Verificar que no es una MAC falsa (02:00:00:00:00:00)
                if (macAddress != null && macAddress != "02:00:00:00:00:00" && macAddress.isNotEmpty()) {
                    android.util.Log.i("MainActivity", "✅ MAC Address del dispositivo: $macAddress")
                    return macAddress
                } else {
                    android.util.Log.w("MainActivity", "⚠️ MAC Address no disponible o bloqueada por privacidad")
                    return "No disponible"
                }
            } else {
                android.util.Log.w("MainActivity", "⚠️ WifiInfo es null, no se puede obtener MAC")
                return "No disponible"
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "❌ Error obteniendo MAC Address: ${e.message}", e)
            return "Error: ${e.message}"
        }
    }

    /**
     * The steps run in a fixed order. Device Owner grants come before runtime permission requests,
     * and receivers are registered before setContent, so the UI state is already wired when
     * composition starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        android.util.Log.d("MainActivity", "onCreate: Iniciando")

        // Configurar bypass de lockscreen
        setupLockscreenBypass()
        
        // Deshabilitar keyguard permanentemente (requiere Device Owner)
        disableKeyguardPermanently()
        
        // Configurar políticas adicionales si es Device Owner
        setupDeviceOwnerPolicies()
        
        // Auto-otorgar permisos si es Device Owner
        autoGrantPermissions()
        
        // Obtener MAC Address del dispositivo (se registra en el log)
        getDeviceMacAddress()
        // The MAC lookup above runs only for its log output; its return value is discarded here.
        actionBar?.hide()

        // Hides the status and navigation bars with edge-to-edge layout; a swipe shows them only
        // briefly. The same block is repeated in onResume and onWindowFocusChanged, so a change
        // here has to be made in all three places.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars())
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Transparent bar colours keep the bars from drawing a coloured strip when they appear
        // briefly after a swipe.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        // Mantener la pantalla encendida
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Solicitar permisos críticos al inicio (Android 13+ y Android 10+)
        checkAndRequestPermissions()

        // Only writes a log line; it changes no launcher or default-home setting.
        ensureLauncherDefault()

        // Registrar receivers PERMANENTES (una sola vez en onCreate)
        registerMqttReceivers()

        // Iniciar Lock Task (modo kiosko)
        try {
            // Failures are swallowed without logging. If lock task cannot start, the activity
            // keeps running unpinned, and nothing retries until unlockTemporarily sets
            // shouldRelock.
            startLockTask()
        } catch (e: Exception) {
        }
        
        // Composition reads mqttConnected and alarmToasts through the activity, so both must be
        // initialised before this line; they are, because they are property initialisers.
        setContent {
            AppNavigation()
        }
    }
    
    /**
     * Registra los BroadcastReceivers para MQTT y alarmas.
     * Se llama UNA SOLA VEZ en onCreate() y los receivers permanecen activos
     * durante todo el ciclo de vida de la activity.
     * NO se desregistran en onPause().
     */
    private fun registerMqttReceivers() {
        // Must be called only once per activity instance. A second call would overwrite
        // statusReceiver and alarmReceiver, and onDestroy would then unregister only the newer
        // pair.
        android.util.Log.d("MainActivity", "registerMqttReceivers: Registrando receivers permanentes")
        
        // Status Receiver (estado de conexión MQTT)
        statusReceiver = object : BroadcastReceiver() {
            // Registered without a Handler, so onReceive runs on the main thread, and the Compose
            // state write below happens on the UI thread.
            override fun onReceive(context: Context?, intent: Intent?) {
                android.util.Log.d("MainActivity", "StatusReceiver: Recibido broadcast action=${intent?.action}")
                when (intent?.action) {
                    MqttService.ACTION_STATUS -> {
                        val connected = intent.getBooleanExtra(MqttService.EXTRA_CONNECTED, false)
                        android.util.Log.d("MainActivity", "StatusReceiver: MQTT Status received: connected=$connected")
                        // Overwrites the value each time, so repeated broadcasts with the same
                        // flag leave the state unchanged.
                        mqttConnected.value = connected
                        android.util.Log.d("MainActivity", "StatusReceiver: MQTT Status updated: new state=${mqttConnected.value}")
                    }
                }
            }
        }
        val statusFilter = IntentFilter(MqttService.ACTION_STATUS)
        
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app's own package.
        ContextCompat.registerReceiver(this, statusReceiver, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        android.util.Log.d("MainActivity", "registerMqttReceivers: Status BroadcastReceiver registrado")
        
        // Alarm Receiver (alarmas entrantes y resets)
        alarmReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    MqttService.ACTION_ALARM_RECEIVED -> {
                        // Missing extras become empty strings, so the fallback rules below handle
                        // a missing extra and an empty one the same way.
                        val message = intent.getStringExtra(MqttService.EXTRA_ALARM_MESSAGE) ?: ""
                        val info = intent.getStringExtra(MqttService.EXTRA_ALARM_INFO) ?: ""
                        val value = intent.getStringExtra(MqttService.EXTRA_ALARM_VALUE) ?: ""
                        android.util.Log.d("MainActivity", "AlarmReceiver: Alarm received: message='$message', info='$info', value='$value', isMuted=$isMuted (reseteando a false)")
                        
                        // Resetear estado mute cuando llega una nueva alarma
                        isMuted = false
                        
                        // Determinar mensaje para mostrar
                        val validMessage = when {
                            // Shown text priority: message, then info, then the literal "Evento".
                            // Example: message "" and info "Temp alta" give "Temp alta"; if both
                            // are blank, the result is "Evento".
                            message.isNotBlank() -> message
                            info.isNotBlank() -> info
                            else -> "Evento"
                        }
                        
                        if (validMessage.isNotEmpty()) {
                            // info and value fall back only when empty, not when blank. Example:
                            // info "  " makes the shown message fall back to "Evento", while
                            // toast.info keeps "  ".
                            val toast = AlarmToast(
                                message = validMessage,
                                info = if (info.isNotEmpty()) info else "Evento",
                                priority = AlarmPriority.ALARMA,
                                value = if (value.isNotEmpty()) value else "Alert"
                            )
                            // The new toast is appended at the end, so earlier alarms stay in the
                            // list until a reset arrives.
                            alarmToasts.add(toast) // Agregar a la lista en lugar de reemplazar
                            
                            // Guardar en historial
                            context?.let { ctx ->
                                val historyEvent = HistoryEvent(
                                    type = EventType.ALARM,
                                    text = toast.info,
                                    value = toast.value
                                )
                                // The history entry stores toast.info and toast.value, not the
                                // shown message. If context is null, the toast is still shown, but
                                // no history entry is saved.
                                saveHistoryEvent(ctx, historyEvent)
                            }
                        }
                    }
                    // Reset clears every stored alarm at once; there is no way to reset a single
                    // alarm through this broadcast.
                    MqttService.ACTION_ALARM_RESET -> {
                        android.util.Log.d("MainActivity", "AlarmReceiver: Reset received, clearing all alarms")
                        alarmToasts.clear() // Limpiar toda la lista
                        isMuted = false // Resetear silencio
                        android.util.Log.d("MainActivity", "AlarmReceiver: isMuted reseteado a false")
                        
                        // Guardar evento de reset en historial
                        context?.let { ctx ->
                            val historyEvent = HistoryEvent(
                                type = EventType.RESET,
                                text = "Alarma reseteada",
                                value = "Reset"
                            )
                            // The reset is recorded with fixed text and value, whatever the
                            // broadcast carried.
                            saveHistoryEvent(ctx, historyEvent)
                        }
                    }
                }
            }
        }
        // One receiver covers both actions, so an alarm and a reset are always handled one after
        // the other on the same thread, never interleaved.
        val alarmFilter = IntentFilter().apply {
            addAction(MqttService.ACTION_ALARM_RECEIVED)
            addAction(MqttService.ACTION_ALARM_RESET)
        }
        
        ContextCompat.registerReceiver(this, alarmReceiver, alarmFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        android.util.Log.d("MainActivity", "registerMqttReceivers: Alarm BroadcastReceiver registrado")
    }

    /**
     * Lock task is re-entered here, not in unlockTemporarily, because this is the first callback
     * after the user comes back from the opened screen.
     */
    override fun onResume() {
        super.onResume()
        android.util.Log.d("MainActivity", "onResume: Iniciando")
        // Reforzar inmersión
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars())
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // The flag is cleared before the attempt, so a failed relock is not retried on later
        // resumes; any exception from startLockTask is swallowed.
        if (shouldRelock) {
            shouldRelock = false
            try { startLockTask() } catch (e: Exception) { }
        }
        
        // Pedir al servicio que envíe el estado actual (usando broadcast explícito)
        val requestIntent = Intent(MqttService.ACTION_REQUEST_STATUS)
        // Restricting the broadcast to this package keeps other apps from receiving the request.
        // mqttConnected changes only when an ACTION_STATUS broadcast later reaches statusReceiver.
        requestIntent.setPackage(packageName) // Hacer el broadcast explícito
        sendBroadcast(requestIntent)
        android.util.Log.d("MainActivity", "onResume: Broadcast explícito enviado para solicitar estado MQTT")
    }

    /**
     * Because the receivers stay registered while paused, alarms that arrive in the background are
     * still added to alarmToasts and saved to history.
     */
    override fun onPause() {
        super.onPause()
        // NO desregistrar receivers aquí porque necesitamos que sigan recibiendo mensajes
        // incluso cuando el usuario navega a otras pantallas o pausa temporalmente
        // Los receivers se mantienen activos durante todo el ciclo de vida de MainActivity
        android.util.Log.d("MainActivity", "onPause: Activity pausada (receivers permanecen registrados)")
    }
    
    /**
     * Pairs with the single registration in onCreate. Each unregister sits in its own try block,
     * so a failure on the first one, such as a receiver that was never registered, does not skip
     * the second.
     */
    override fun onDestroy() {
        super.onDestroy()
        android.util.Log.d("MainActivity", "onDestroy: Desregistrando receivers")
        
        // Desregistrar receiver de estado
        try {
            // The field is set to null only when unregistering succeeded; if it threw, the
            // reference is kept and the error is logged.
            statusReceiver?.let { unregisterReceiver(it) }
            statusReceiver = null
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error unregistering statusReceiver: ${e.message}")
        }
        
        // Desregistrar receiver de alarmas
        try {
            alarmReceiver?.let { unregisterReceiver(it) }
            alarmReceiver = null
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Error unregistering alarmReceiver: ${e.message}")
        }
    }
    
    /**
     * Runs again whenever focus returns, for example after a dialog or the permission prompt
     * closes, because those can bring the bars back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Hide system bars whenever the window regains focus
            androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(androidx.core.view.WindowInsetsCompat.Type.statusBars())
            controller.hide(androidx.core.view.WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun ensureLauncherDefault() {
        android.util.Log.d("MainActivity", "App configurada como launcher opcional")
    }

    /**
     * Runs after autoGrantPermissions, so on a Device Owner setup the list is usually already
     * empty. Notifications are checked only on API 33 and above, fine location only on API 29 and
     * above; older versions request nothing here.
     */
    private fun checkAndRequestPermissions() {
        val permissionsToRequest = mutableListOf<String>()
        
        // Check notifications permission (mandatory for Android 13+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Check location permissions mandatory for WiFi (SSID detection in Android 10/11+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        // Example: on API 33 with neither permission held, two entries are queued; the
        // notifications dialog goes out with code 1001, and fine location follows with 1002 after
        // the first result.
        if (permissionsToRequest.isNotEmpty()) {
            pendingPermissions.addAll(permissionsToRequest)
            android.util.Log.d("MainActivity", "Permisos pendientes: ${permissionsToRequest.size}")
            requestNextPermission()
        } else {
            android.util.Log.d("MainActivity", "Todos los permisos ya concedidos")
        }
    }
    
    /**
     * Requests exactly one permission per call. The chain continues only because
     * onRequestPermissionsResult calls back into this method; when the queue is empty, it just
     * logs.
     */
    private fun requestNextPermission() {
        if (pendingPermissions.isEmpty()) {
            android.util.Log.d("MainActivity", "Todos los permisos solicitados exitosamente")
            return
        }
        
        // The entry is removed before the dialog is shown, so a permission is never asked twice
        // within one queue run, even if it was denied.
        val permission = pendingPermissions.removeAt(0)
        android.util.Log.d("MainActivity", "Solicitando permiso: $permission")
        // The post-increment passes the current code and then raises it for the next request.
        ActivityCompat.requestPermissions(this, arrayOf(permission), currentRequestCode++)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first entry of the arrays is read, which matches the single permission sent per
        // request. The requestCode is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // If the interaction is cancelled, the system delivers empty arrays. In that case nothing
        // is logged or shown, but the queue still moves on below.
        if (permissions.isNotEmpty()) {
            val permission = permissions[0]
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            
            android.util.Log.d("MainActivity", "Permiso $permission: ${if (granted) "✓ CONCEDIDO" else "✗ DENEGADO"}")
            
            // A denial only shows a long toast for the two permissions this activity asks for; the
            // app carries on and does not ask again.
            if (!granted) {
                // Informar al usuario si el permiso fue denegado
                when (permission) {
                    android.Manifest.permission.POST_NOTIFICATIONS -> {
                        Toast.makeText(this, "Las notificaciones son necesarias para el funcionamiento de la app", Toast.LENGTH_LONG).show()
                    }
                    android.Manifest.permission.ACCESS_FINE_LOCATION -> {
                        Toast.makeText(this, "El permiso de ubicación es necesario para configurar WiFi", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        
        // Solicitar el siguiente permiso de la cola
        requestNextPermission()
    }
}
