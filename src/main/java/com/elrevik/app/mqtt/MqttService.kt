package com.elrevik.app.mqtt

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

import com.elrevik.app.update.UpdateManager

import io.github.davidepianca98.mqtt.Subscription
import io.github.davidepianca98.mqtt.packets.Qos
import io.github.davidepianca98.mqtt.packets.mqttv5.SubscriptionOptions

import java.net.NetworkInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Started but never bound, since onBind returns null. onCreate does one-time setup, onStartCommand
 * runs on each start request, and onDestroy tears everything down.
 */
class MqttService : Service() {
    internal val TAG = "MqttService"
    /**
     * A new client instance replaces this on every connect() call. It is null until the first
     * attempt, so each use goes through ?. and does nothing before then.
     */
    internal var mqttClient: io.github.davidepianca98.MQTTClient? = null
    @Volatile
    private var isConnected = false
    /**
     * Stays true from the moment connect() accepts a request until the attempt resolves. It is
     * also true during the wait of a scheduled reconnection, so the periodic check and the network
     * receiver do not start a second client. scheduleReconnection's job, its limit branch and
     * cancelReconnection are what clear it in that case.
     */
    @Volatile
    private var isConnecting = false  // Flag para evitar conexiones simultáneas
    /**
     * Built by initializeMediaPlayer with looping on. It is released and set to null when a play
     * or stop fails or when a test sound swaps it, and playSound rebuilds it when it finds null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set when attemptPlaySound starts the player and cleared by stopAlarmSound.
     */
    @Volatile
    private var isAlarmSounding = false
    /**
     * Background looper started when the service object is constructed. quitSafely in onDestroy
     * ends it after the messages that are already due have run.
     */
    private val handlerThread = HandlerThread("MqttServiceThread").apply { start() }
    /**
     * Runs the periodic connection check, the Wi-Fi-enabled check, player initialization, the
     * delayed activity launch and the delayed reboot. It also serves as the dispatcher for
     * reconnection jobs. onDestroy clears all its pending messages.
     */
    private val handler = Handler(handlerThread.looper)
    /**
     * Broadcast receivers registered without a handler also run on the main thread, so the mute
     * action and sound start are handled on the same thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) // Handler para operaciones de UI/Audio
    /**
     * Assigned on each successful connect. It ends in onDestroy, either directly or through the
     * cancellation of serviceScope.
     */
    private var keepaliveJob: Job? = null
    /**
     * Holds the idle loop started after the client's run call. It is cancelled only in onDestroy.
     */
    private var mqttJob: Job? = null
    /**
     * Holds only the most recent alert notification's id, and each new alarm overwrites it. A
     * reset or dismiss therefore cancels just that notification, and earlier alert notifications
     * remain.
     */
    private var currentAlertNotificationId: Int? = null  // ID de la notificación de alerta actual
    /**
     * Set by ACTION_MUTE and cleared by dismiss, by reset and at the start of every non-reset
     * message, so a mute lasts only until the next alarm arrives.
     */
    private var isMuted = false  // Flag para controlar si el sonido está silenciado
    /**
     * Set from the from_boot extra on each start request. It is consumed by the first successful
     * connection afterwards.
     */
    private var shouldLaunchActivity = false  // Flag para lanzar MainActivity después del inicio
    private var clientId: String? = null

    /**
     * Period of the application-level status publish. It is separate from the 60-second MQTT
     * protocol keepalive passed to the client.
     */
    private val KEEPALIVE_INTERVAL_MS = 30_000L // 30 segundos
    /**
     * Kept in a field so onDestroy can unregister it. It stays null if building or registering it
     * threw.
     */
    private var networkStateReceiver: BroadcastReceiver? = null // Monitoreo específico de red
    /**
     * Kept so stopConnectionMonitoring can remove the exact instance that was posted.
     */
    private var connectionCheckRunnable: Runnable? = null // Check continuo de estado

    /**
     * The SupervisorJob keeps a failed child coroutine from cancelling its siblings, for example a
     * failed publish does not end the keepalive loop. Once onDestroy cancels this scope, later
     * launch calls on it run nothing.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters here. The channels must exist before the first notification is built, and
     * startForeground must succeed before any receiver is registered. If it fails, the service
     * stops and returns early. Failures in the later steps are only logged, and the service keeps
     * running without that part.
     */
    override fun onCreate() {
        super.onCreate()
        
        try {
            // Crear canales de notificación ANTES de usarlos
            NotificationHelper.createChannels(this)
            Log.d(TAG, "Canales de notificación creados")
            
            // Verificar que el canal se creó correctamente
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This is only a logged check, and a missing channel does not stop startup.
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = notificationManager.getNotificationChannel(NotificationHelper.CHANNEL_ID_SERVICE)
                if (channel == null) {
                    Log.e(TAG, "⚠️ ADVERTENCIA: Canal de notificación no creado correctamente")
                }
            }
            
            // Crear intent pendiente para abrir MainActivity con FLAG_IMMUTABLE
            val mainActivityIntent = Intent(this, com.elrevik.app.MainActivity::class.java).apply {
                // NEW_TASK is needed because the intent starts from a non-activity context.
                // CLEAR_TOP removes activities above an existing MainActivity instead of stacking
                // another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            
            // From Android 12 every PendingIntent must declare its mutability, and FLAG_IMMUTABLE
            // only exists from API 23, hence the version check. With the same request code 0 and
            // the same intent, FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                mainActivityIntent,
                flags
            )
            
            // Crear notificación persistente con canal válido
            val initialNotification = NotificationHelper.buildServiceNotification(
                this,
                "Iniciando...",
                pendingIntent
            )
            
            Log.d(TAG, "Notificación de servicio creada")
            
            // Iniciar servicio en foreground con tipo DATA_SYNC para Android 14+
            try {
                // Notification id 1 is shared with updateServiceNotification, so every later
                // status text replaces this foreground notification instead of adding another.
                // Android 14 requires a foreground service type here. A SecurityException from the
                // typed call falls back once to the untyped call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14+
                    // Para Android 14+, especificar explícitamente el tipo de foreground service
                    startForeground(1, initialNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    Log.d(TAG, "✓ Servicio iniciado en foreground con tipo DATA_SYNC (Android 14+)")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8-13, usar startForeground normal
                    startForeground(1, initialNotification)
                    Log.d(TAG, "✓ Servicio iniciado en foreground (Android 8-13)")
                } else {
                    startForeground(1, initialNotification)
                    Log.d(TAG, "✓ Servicio iniciado en foreground (Android < 8)")
                }
            } catch (e: SecurityException) {
                // A failure of the fallback stops the service and leaves onCreate before
                // receivers, player or monitoring are set up.
                Log.e(TAG, "❌ SecurityException al iniciar foreground service", e)
                // Intentar iniciar sin especificar tipo como fallback
                try {
                    startForeground(1, initialNotification)
                    Log.d(TAG, "✓ Servicio iniciado en foreground (fallback sin tipo)")
                } catch (e2: Exception) {
                    Log.e(TAG, "❌ Error crítico en startForeground (fallback)", e2)
                    stopSelf()
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error inesperado al iniciar foreground service", e)
                stopSelf()
                return
            }

            // Registrar receptor de broadcasts
            try {
                // Covers the alarm control actions from the UI plus a custom publish action, and
                // mqttReceiver handles all of them.
                val filter = IntentFilter().apply {
                    addAction(ACTION_CANCEL_ALARM)
                    addAction(ACTION_MUTE)
                    addAction(ACTION_REQUEST_STATUS)
                    addAction(ACTION_TEST_ALARM_SOUND)
                    addAction(ACTION_STOP_TEST_ALARM_SOUND)
                    addAction("com.elrevik.ACTION_PUBLISH_EVENT")
                }
                
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this
                // receiver. The flag can be passed directly from Android 13, and ContextCompat
                // applies it on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(mqttReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    ContextCompat.registerReceiver(this, mqttReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                }
                Log.d(TAG, "Broadcast receivers registrados")
            } catch (e: Exception) {
                Log.e(TAG, "Error registrando receivers: ${e.message}")
                // No es crítico, continuar
            }
            
            // Registrar monitoreo específico de cambios de red/WiFi
            try {
                // Three triggers lead to a connection attempt. When a Wi-Fi network connects, or
                // any active network connects, it connects at once if MQTT is neither connected
                // nor connecting. When Wi-Fi is turned on, it runs a check one second later that
                // also requires a validated network. Turning Wi-Fi off drops any pending backoff.
                networkStateReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent == null) return
                        when (intent.action) {
                            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                                val networkInfo = intent.getParcelableExtra<android.net.NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                                val isConnected = networkInfo?.isConnected == true
                                Log.d(TAG, "WiFi Network State Changed: connected=$isConnected")
                                
                                // Broker credentials are read from preferences again on every
                                // attempt, so settings saved by the app take effect at the next
                                // connection.
                                if (isConnected && !this@MqttService.isConnected && !this@MqttService.isConnecting) {
                                    Log.i(TAG, "WiFi reconectado, iniciando conexión MQTT")
                                    val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
                                    val host = prefs.getString("mqtt_host", "mqtt.broker.example") ?: "mqtt.broker.example"
                                    val user = prefs.getString("mqtt_user", "monitor_user") ?: "monitor_user"
                                    val pass = prefs.getString("mqtt_pass", "YOUR_MQTT_PASSWORD") ?: "YOUR_MQTT_PASSWORD"
                                    connect(host, user, pass)
                                }
                            }
                            WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                                val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                                when (state) {
                                    WifiManager.WIFI_STATE_ENABLED -> {
                                        Log.i(TAG, "WiFi habilitado, verificando conexión")
                                        // The one-second delay gives the network time to come up.
                                        // checkConnectionState also requires a validated network,
                                        // so this run may only log, leaving the next periodic
                                        // check to connect.
                                        handler.postDelayed({ checkConnectionState() }, 1000)
                                    }
                                    WifiManager.WIFI_STATE_DISABLED -> {
                                        Log.w(TAG, "WiFi deshabilitado, deteniendo reconexiones")
                                        // Clears the backoff counter and isConnecting, so once
                                        // Wi-Fi returns the next trigger can connect and a later
                                        // outage starts again at a 1 s delay.
                                        cancelReconnection()
                                    }
                                }
                            }
                            // Unlike isNetworkAvailable, this path only requires the active
                            // network to be connected, not validated.
                            android.net.ConnectivityManager.CONNECTIVITY_ACTION -> {
                                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                                val activeNetwork = connectivityManager.activeNetworkInfo
                                val isConnected = activeNetwork?.isConnected == true
                                Log.d(TAG, "ConnectivityManager: isConnected=$isConnected")
                                
                                if (isConnected && !this@MqttService.isConnected && !this@MqttService.isConnecting) {
                                    Log.i(TAG, "Conectividad detectada, iniciando conexión MQTT")
                                    val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
                                    val host = prefs.getString("mqtt_host", "mqtt.broker.example") ?: "mqtt.broker.example"
                                    val user = prefs.getString("mqtt_user", "monitor_user") ?: "monitor_user"
                                    val pass = prefs.getString("mqtt_pass", "YOUR_MQTT_PASSWORD") ?: "YOUR_MQTT_PASSWORD"
                                    connect(host, user, pass)
                                }
                            }
                        }
                    }
                }
                
                val networkFilter = IntentFilter().apply {
                    addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(networkStateReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(networkStateReceiver, networkFilter)
                }
                Log.d(TAG, "NetworkStateReceiver registrado")
            } catch (e: Exception) {
                Log.e(TAG, "Error registrando NetworkStateReceiver: ${e.message}")
            }
            
            // Inicializar MediaPlayer de forma asíncrona con delay mínimo
            handler.postDelayed({
                try {
                    initializeMediaPlayer()
                } catch (e: Exception) {
                    Log.e(TAG, "Error inicializando MediaPlayer (no crítico): ${e.message}")
                }
            }, 100)

            // Iniciar monitoreo de conexión
            try {
                // The first check runs 5 s after startup and then repeats every 5 s until
                // onDestroy.
                startConnectionMonitoring()
                Log.d(TAG, "Monitoreo de conexión iniciado")
            } catch (e: Exception) {
                Log.e(TAG, "Error iniciando monitoreo: ${e.message}")
            }
            
            Log.d(TAG, "✓ MqttService onCreate completado exitosamente")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error crítico en onCreate de MqttService", e)
            // Si falla crítico, detener el servicio
            stopSelf()
        }
    }

    /**
     * Runs on every start request, including repeats. START_STICKY asks the system to recreate the
     * service after it is killed, and in that case the intent is null and from_boot reads as
     * false. A request that arrives while a client is connected or connecting is ignored inside
     * connect().
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
        // Without a monitor id there is no alarm topic, so this start makes no connection. The
        // periodic check may still connect later, and subscribeToAlerts then skips subscribing.
        val monitorId = prefs.getString("monitor_id", null)
        // Obtener el flag from_boot del intent
        shouldLaunchActivity = intent?.getBooleanExtra("from_boot", false) ?: false
        
        // Si no hay monitor ID configurado, no iniciar conexión
        if (monitorId == null) {
            Log.w(TAG, "Monitor ID no configurado, el servicio esperará configuración")
            updateServiceNotification("Esperando configuración del Monitor ID")
            return START_STICKY
        }
        
        val host = prefs.getString("mqtt_host", "mqtt.broker.example") ?: "mqtt.broker.example"
        val user = prefs.getString("mqtt_user", "monitor_user") ?: "monitor_user"
        val pass = prefs.getString("mqtt_pass", "YOUR_MQTT_PASSWORD") ?: "YOUR_MQTT_PASSWORD"
        
        connect(host, user, pass)
        
        return START_STICKY
    }
    
    /**
     * Scheduled work stops first, so no check or reconnection fires during teardown. Receivers are
     * unregistered in one try block, so a failure on the first skips the second, and either
     * failure is ignored. Then coroutines are cancelled, DISCONNECT is sent, the player is
     * released and the handler thread ends.
     */
    override fun onDestroy() {
        stopConnectionMonitoring()
        handler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        try {
            unregisterReceiver(mqttReceiver)
            networkStateReceiver?.let {
                unregisterReceiver(it)
            }
        } catch (e: Exception) {
            // Receiver no registrado
        }
        mqttJob?.cancel()
        keepaliveJob?.cancel()
        serviceScope.cancel()
        disconnect()
        try {
            // stop() throws IllegalStateException in states such as idle, while release() below is
            // valid in any state.
            mediaPlayer?.stop()
        } catch (e: Exception) {
            // MediaPlayer might be in invalid state
        }
        mediaPlayer?.release()
        handlerThread.quitSafely()
        super.onDestroy()
    }

    /**
     * Returns at once if a connection exists or an attempt is pending. Otherwise it sets
     * isConnecting synchronously, before the coroutine starts, so a caller arriving right after is
     * turned away. Each call builds a fresh client with a clean session, ANDROID_ID as client id
     * and the password as unsigned bytes. The callbacks drive what follows: onConnected resets the
     * backoff, subscribes and starts the keepalive, onDisconnected schedules a reconnect, and
     * publishReceived decodes the payload as UTF-8 for handleMessage.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    private fun connect(host: String, user: String, pass: String) {
        // Evitar conexiones simultáneas
        if (isConnected || isConnecting) {
            Log.d(TAG, "Ya conectado o conectándose, ignorando solicitud de conexión")
            return
        }
        
        isConnecting = true
        
        // Usar Android Device ID como identificador MQTT del dispositivo
        val mqttClientId = getAndroidDeviceId()
        Log.i(TAG, "connect(): Usando clientId=$mqttClientId")
        
        serviceScope.launch {
            try {
                mqttClient = io.github.davidepianca98.MQTTClient(
                    io.github.davidepianca98.mqtt.MQTTVersion.MQTT3_1_1,
                    host,
                    1883,
                    null,
                    60, // 60s keepalive
                    cleanStart = true,
                    clientId = mqttClientId,
                    userName = user,
                    password = pass.encodeToByteArray().asUByteArray(),
                    onConnected = { connack: io.github.davidepianca98.mqtt.packets.mqtt.MQTTConnack ->
                        reconnectAttempts = 0
                        isConnected = true
                        isConnecting = false
                        sendStatus(true)
                        updateServiceNotification("Conectado")  // Notificación de servicio
                        subscribeToAlerts()
                        startKeepalive()
                        // Si se debe lanzar la actividad, hacerlo con un delay adicional
                        if (shouldLaunchActivity) {
                            // Cleared first, so only the first connection after a boot start
                            // launches the activity, and later reconnects skip it. The
                            // notification switches to high priority, and the launch runs 3 s
                            // later on the handler thread.
                            shouldLaunchActivity = false
                            // Actualizar la notificación de servicio para incluir el botón
                            updateServiceNotification("Conectado - Toca para abrir", true)  // High priority
                            // Esperar 3 segundos antes de lanzar la actividad
                            handler.postDelayed({
                                launchMainActivity()
                            }, 3000)  // 3000ms = 3 segundos
                        }
                        Log.i(TAG, "Conectado al broker MQTT con clientId=$mqttClientId")
                    },
                    onDisconnected = { disconnect ->
                        isConnected = false
                        isConnecting = true  // Marcar como en proceso de reconexión
                        sendStatus(false)
                        updateServiceNotification("Desconectado - Reconexión automática en curso...")  // Notificación de servicio
                        Log.i(TAG, "Desconectado del broker MQTT, iniciando reconexión automática")
                        scheduleReconnection()
                    },
                    publishReceived = { publish: io.github.davidepianca98.mqtt.packets.mqtt.MQTTPublish ->
                        val topic = publish.topicName
                        val payload = publish.payload?.asByteArray()?.decodeToString() ?: ""
                        handleMessage(topic, payload)
                    }
                )
                
                // Runs the client on the IO dispatcher. The idle loop below is only launched after
                // this call returns.
                mqttClient?.runSuspend(Dispatchers.IO)
                
                // Mantener viva una corrutina asociada a la conexión
                mqttJob = serviceScope.launch {
                    while (isActive) {
                        delay(1000)
                    }
                }

            } catch (e: Exception) {
                // A failed attempt clears both flags without scheduling a backoff. The next try
                // comes from the 5 s periodic check or a network broadcast.
                Log.e(TAG, "Excepción en connect: ${e.message}", e)
                isConnected = false
                isConnecting = false
                sendStatus(false)
                updateServiceNotification("Error conectar")  // Notificación de servicio
            }
        }
    }
    
    /**
     * Subscribes in one request, at QoS 1, to the monitor's alarm topic, built from the configured
     * monitor id, and to this device's command topic, built from ANDROID_ID. handleMessage tells
     * them apart by the /cmd suffix. cleanStart is true, so the broker keeps no subscriptions
     * between sessions, which is why onConnected calls this on every connection.
     */
    private fun subscribeToAlerts() {
        val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
        val monitorId = prefs.getString("monitor_id", null)
        if (monitorId == null) {
            Log.e(TAG, "subscribeToAlerts(): monitor_id no configurado, no se puede suscribir")
            return
        }
        Log.d(TAG, "subscribeToAlerts(): Suscribiendo con monitorId de configuración=$monitorId")
        
        val clientId = getAndroidDeviceId()
        val finalAlertsTopic = "elea/alarm/$monitorId"
        val commandTopic = "elea/dev/$clientId/cmd"
        
        serviceScope.launch {
            try {
                mqttClient?.subscribe(
                    listOf(
                        Subscription(finalAlertsTopic, SubscriptionOptions(Qos.AT_LEAST_ONCE)),
                        Subscription(commandTopic, SubscriptionOptions(Qos.AT_LEAST_ONCE))
                    )
                )
                
                Log.i(TAG, "Suscrito a: $finalAlertsTopic y $commandTopic")
            } catch (e: Exception) {
                Log.e(TAG, "Error suscribiendo: ${e.message}")
            }
        }
    }
    
    /**
     * Called from the client for each incoming publish, and a missing payload arrives as an empty
     * string. Topics ending in /cmd go to handleCommand. Every other message is either a reset,
     * which clears the alarm in the UI, notification and sound, or an alarm, which shows a
     * notification and starts the sound.
     */
    private fun handleMessage(topic: String, payload: String) {
        Log.i(TAG, "Mensaje recibido [$topic]: $payload")
        
        // Si es un comando, procesarlo
        if (topic.endsWith("/cmd")) {
            handleCommand(payload)
            return
        }
        
        // Verificar si es mensaje de reset:
        // 1. "reset" (case-insensitive, espacios al inicio/final)
        // 2. JSON con campo "type": "reset" O "event_type": 4
        var isResetMessage = payload.trim().startsWith("RESET", ignoreCase = true) ||
                             payload.trim().equals("reset", ignoreCase = true) ||
                             (payload.contains("\"type\"", ignoreCase = true) && 
                              payload.contains("\"reset\"", ignoreCase = true))
        
        // También verificar si el payload es un JSON con event_type: 4
        try {
            // Parses the same payload again. Non-JSON text throws and keeps the text result.
            // event_type 4 counts as a reset regardless of the text tests, so {"event_type":4}
            // resets even without the word.
            val alarmJson = JSONObject(payload)
            val eventType = alarmJson.optInt("event_type", -1)
            if (eventType == 4) {  // Event type 4 = Reset/OK
                isResetMessage = true
                Log.i(TAG, "Reset detectado por event_type: 4")
            }
        } catch (e: Exception) {
            // No es JSON, continuar con la verificación anterior
        }
        
        // A reset broadcasts to the UI, cancels the tracked alert notification, stops the sound,
        // clears mute and publishes a reset event. The foreground notification is left alone.
        if (isResetMessage) {
            Log.i(TAG, "Reset alarm message received")
            // Enviar broadcast para resetear el estado en la UI
            val resetIntent = Intent(ACTION_ALARM_RESET).apply {
                // setPackage makes the broadcast explicit, so only receivers in this app's package
                // get it.
                setPackage(packageName)
            }
            sendBroadcast(resetIntent)
            
            // Cancelar notificación de alerta (pero NO el servicio)
            currentAlertNotificationId?.let { notificationId ->
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notificationId)
                currentAlertNotificationId = null
            }
            
            // Detener sonido
            stopAlarmSound()
            
            // Resetear mute cuando se recibe un RESET (igual que "descartar")
            isMuted = false
            Log.i(TAG, "Reset recibido, isMuted reseteado a false")
            
            // Publicar evento de reset
            publishEvent("reset", "RESET")
        } else {
            // Cualquier otro mensaje excepto reset se considera una alarma
            // Intentar parsear como JSON, pero si falla, usar el payload crudo
            var alarmMessage: String
            // These defaults stay when the payload is not JSON. For JSON, the try block below
            // overwrites them.
            var alarmInfo = ""
            var alarmValue = "Info"
            
            // Resetear mute cuando se recibe una nueva alarma (no reset)
            Log.i(TAG, "Nueva alarma recibida, reseteando isMuted (antes: $isMuted)")
            isMuted = false  // Siempre resetear mute cuando se recibe una alarma (no reset)
            
            // Example: {"event_type":3,"event_name":"A","device_info":"B"} gives info A - B and
            // value Warning. The message is the whole payload, because there is no "message" key.
            // With only device_info the info is that text, and with neither field it is empty.
            try {
                val alarmJson = JSONObject(payload)
                // Estructura esperada: { "event_type": 3, "event_name": "PULSADOR ÁREA DE COMA", "device_info": "...", ... }
                val event_type = alarmJson.optInt("event_type", -1)
                val event_name = alarmJson.optString("event_name", "")
                val device_info = alarmJson.optString("device_info", "")
                alarmMessage = alarmJson.optString("message", payload) // fallback a payload si no hay "message"
                alarmInfo = when {
                    event_name.isNotEmpty() && device_info.isNotEmpty() -> "$event_name - $device_info"
                    event_name.isEmpty() -> device_info
                    else -> event_name
                }
                // event_type 4 never reaches this line because it was already sent to the reset
                // branch. A missing event_type reads as -1 and maps to Info.
                alarmValue = getValueForEventType(event_type)
                
            } catch (e: Exception) {
                // No es JSON válido, usar payload como mensaje
                Log.w(TAG, "Failed to parse alarm as JSON, using raw payload: ${e.message}")
                alarmMessage = payload
                alarmInfo = ""
                alarmValue = "Info"
            }
            
            // Solo reproducir sonido y mostrar notificación si no está muteado
            if (!isMuted) {
                // Enviar broadcast a MainActivity con la información parseada
                val alarmIntent = Intent(ACTION_ALARM_RECEIVED).apply {
                    putExtra(EXTRA_ALARM_MESSAGE, alarmMessage)
                    putExtra(EXTRA_ALARM_INFO, alarmInfo)
                    putExtra(EXTRA_ALARM_VALUE, alarmValue)
                    setPackage(packageName)
                }
                sendBroadcast(alarmIntent)
                
                // Generar ID único para esta alerta
                val notificationId = System.currentTimeMillis().toInt()
                currentAlertNotificationId = notificationId
                
                // Mostrar notificación de alerta (con canal de alertas)
                val alertNotification = NotificationHelper.buildAlertNotification(
                    applicationContext,
                    "Alarma",
                    payload  // Pasar payload original para la notificación
                )
                
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(notificationId, alertNotification)
                
                // Reproducir sonido (se ejecutará en el mainHandler)
                mainHandler.post {
                    // Posted to the main looper. playSound still checks mute and ringer mode, so
                    // on a silent or vibrating phone the notification shows without sound.
                    playSound()
                }
                
                // Publicar evento de alarma MQTT
                publishEvent("alarm", "ALARM")
            }
        }
    }
    
    /**
     * Clears both flags right away, before the DISCONNECT coroutine has run, so isConnected reads
     * false as soon as this returns. The mqttClient reference itself is not cleared.
     */
    private fun disconnect() {
        // Called from onDestroy after serviceScope is cancelled, so the DISCONNECT goes out on a scope
        // of its own; otherwise the client stays connected and a restarted service's client with
        // the same id is kicked by the broker.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                mqttClient?.disconnect(io.github.davidepianca98.mqtt.packets.mqttv5.ReasonCode.SUCCESS)
                Log.i(TAG, "Desconectado del broker MQTT")
            } catch (e: Exception) {
                Log.e(TAG, "Excepción en disconnect: ${e.message}")
            }
        }
        isConnected = false
        isConnecting = false
    }
    
    /**
     * The first publish goes out one full interval after connecting, not at connect time. With 30
     * 000 ms, the first keepalive is sent 30 s after onConnected and then every 30 s while
     * isConnected stays true. While disconnected, the loop keeps ticking but sends nothing.
     */
    private fun startKeepalive() {
        keepaliveJob = serviceScope.launch {
            while (isActive) {
                delay(KEEPALIVE_INTERVAL_MS)
                if (isConnected) {
                    publishKeepalive()
                }
            }
        }
    }
    
    /**
     * Builds the status JSON with string templates, so values go in unescaped. Newlines are then
     * replaced by spaces so the payload goes out as one line, e.g. {"status":"ONLINE", ...,
     * "RSSI":"-55dBm", ...}. The timestamp is in Unix seconds, and the MAC field may hold
     * ANDROID_ID instead of a hardware address.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    private fun publishKeepalive() {
        serviceScope.launch {
            try {
                Log.d(TAG, "=== publishKeepalive(): Iniciando ===")
                // Usar Android Device ID como identificador
                val deviceId = getAndroidDeviceId()
                Log.d(TAG, "publishKeepalive(): deviceId=$deviceId")
                val topic = "elea/dev/$deviceId/keepalive"
                
                Log.i(TAG, "publishKeepalive(): Topic final: $topic")
                
                val ipAddress = getIpAddress()
                val rssi = getWifiSignalLevel()
                val ssid = getWifiSSID()
                val timestamp = System.currentTimeMillis() / 1000
                
                Log.d(TAG, "publishKeepalive(): IP=$ipAddress, RSSI=$rssi, SSID=$ssid")
                
                val payloadString = """{
                    "status":"ONLINE",
                    "monitor":"$deviceId",
                    "timestamp":$timestamp,
                    "MAC":"${getMacAddress()}",
                    "IP":"$ipAddress",
                    "RSSI":"$rssi",
                    "SSID":"$ssid"
                }""".trimIndent().replace("\n", " ")
                
                Log.d(TAG, "publishKeepalive(): Payload: $payloadString")
                
                mqttClient?.publish(
                    false,
                    Qos.AT_LEAST_ONCE,
                    topic,
                    payloadString.encodeToByteArray().asUByteArray()
                )
                
                // Si publish lanza excepción, entrará al catch de abajo y por ende isConnected = false
                
                Log.i(TAG, "Keepalive publicado exitosamente a $topic")
            } catch (e: Exception) {
                Log.e(TAG, "Excepción en publishKeepalive: ${e.message}", e)
                // Only a failure that happens while connected broadcasts the status and updates
                // the notification. isConnecting stays false here, so the 5 s check may build a
                // new client afterwards.
                if (isConnected) {
                    isConnected = false
                    sendStatus(false)
                    updateServiceNotification("Error - Reconectando...")
                }
            }
        }
    }

    
    // Método genérico para publicar eventos
    @OptIn(ExperimentalUnsignedTypes::class)
    private fun publishEvent(eventType: String, eventData: String) {
        // Unlike the keepalive, type and data go through JSONObject.quote, which adds the
        // surrounding quotes and escapes quotes, backslashes and newlines. Data such as Error: "x"
        // therefore stays valid JSON, and the newline replacement below cannot alter it. The other
        // fields go in as they are. With no client the publish is skipped, and a failed publish is
        // only logged, so nothing is queued or retried.
        serviceScope.launch {
            try {
                val deviceId = getAndroidDeviceId()
                val topic = "elea/dev/$deviceId/event"
                
                // Obtener información de red
                val ipAddress = getIpAddress()
                val rssi = getWifiSignalLevel()
                val ssid = getWifiSSID()
                val timestamp = System.currentTimeMillis() / 1000
                val macAddress = getMacAddress()
                
                // Tipo y datos se escapan como cadenas JSON
                val eventPayload = """{
                    "device":"$deviceId",
                    "type":${JSONObject.quote(eventType)},
                    "timestamp":$timestamp,
                    "MAC":"$macAddress",
                    "IP":"$ipAddress",
                    "RSSI":"$rssi",
                    "SSID":"$ssid",
                    "status":"OK",
                    "data":${JSONObject.quote(eventData)}
                }""".trimIndent().replace("\n", " ")
                
                Log.d(TAG, "Publishing event to $topic: $eventPayload")
                
                mqttClient?.publish(
                    false,
                    Qos.AT_LEAST_ONCE,
                    topic,
                    eventPayload.encodeToByteArray().asUByteArray()
                )
                
                Log.i(TAG, "Event published successfully: $eventType")
            } catch (e: Exception) {
                Log.e(TAG, "publishEvent exception: ${e.message}", e)
            }
        }
    }

    /**
     * Walks the interfaces in the order the platform returns them and returns the first
     * non-loopback address whose text has no colon, which rules out IPv6. With no match, or on any
     * error, the result is N/A.
     */
    private fun getIpAddress(): String {
        try {
            // Devolver la primera dirección IPv4 que no sea loopback
            val interfaces = NetworkInterface.getNetworkInterfaces().toList()
            for (intf in interfaces) {
                val addrs = intf.inetAddresses.toList()
                for (addr in addrs) {
                    val hostAddress = addr.hostAddress
                    if (!addr.isLoopbackAddress && hostAddress != null && !hostAddress.contains(":")) {
                        return hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP: ${e.message}")
        }
        return "N/A"
    }

    /**
     * Reports the current Wi-Fi link's RSSI as text, e.g. -60dBm. The result is N/A when Wi-Fi is
     * off or the service is missing. A null connection info still yields 0dBm.
     */
    private fun getWifiSignalLevel(): String {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null && wifiManager.isWifiEnabled) {
                val wifiInfo = wifiManager.connectionInfo
                val rssi = wifiInfo?.rssi ?: 0
                return "${rssi}dBm"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting WiFi RSSI: ${e.message}")
        }
        return "N/A"
    }

    /**
     * Strips the double quotes the platform puts around the name, so "Office" becomes Office. An
     * empty or null SSID, or Wi-Fi turned off, gives N/A.
     */
    private fun getWifiSSID(): String {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null && wifiManager.isWifiEnabled) {
                val wifiInfo = wifiManager.connectionInfo
                val ssid = wifiInfo?.ssid
                if (ssid != null && ssid.isNotEmpty()) {
                    return ssid.removeSurrounding("\"")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting WiFi SSID: ${e.message}")
        }
        return "N/A"
    }

    /**
     * Falls back to ANDROID_ID when there is no Wi-Fi service or info, when the address is null or
     * empty, or when it equals the fixed value that the log reports as blocked for privacy. Only a
     * readable hardware address is returned as is.
     */
    private fun getMacAddress(): String {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                val wifiInfo = wifiManager.connectionInfo
                if (wifiInfo != null) {
                    val macAddress = wifiInfo.macAddress
                    if (macAddress != null && macAddress != "02:00:00:00:00:00" && macAddress.isNotEmpty()) {
                        Log.d(TAG, "MAC Address obtenida: $macAddress")
                        return macAddress  // Retornar la dirección MAC real
                    } else {
                        Log.w(TAG, "MAC Address bloqueada por privacidad, usando Device ID")
                        return getAndroidDeviceId()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo MAC Address: ${e.message}")
        }
        return getAndroidDeviceId()
    }

    /**
     * The same value serves as MQTT client id, as a segment of the command, keepalive and event
     * topics, and as a payload field, so all of them agree per device. The !! throws
     * NullPointerException if the lookup returns null.
     */
    private fun getAndroidDeviceId(): String {
        // Usar ANDROID_ID como identificador único del dispositivo
        val deviceId = android.provider.Settings.Secure.getString(
            contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        Log.i(TAG, "getAndroidDeviceId(): ANDROID_ID = $deviceId")
        return deviceId!!
    }

    /**
     * Sent on connect, on disconnect, on connect failure, on the first keepalive failure and on
     * ACTION_REQUEST_STATUS. A screen that opens later can ask for the current state instead of
     * waiting for a change.
     */
    private fun sendStatus(connected: Boolean) {
        Log.d(TAG, "sendStatus: Broadcasting status connected=$connected")
        val intent = Intent(ACTION_STATUS).apply {
            putExtra(EXTRA_CONNECTED, connected)
            setPackage(packageName) // Asegurar que el broadcast llegue a la app
        }
        sendBroadcast(intent)
        Log.d(TAG, "sendStatus: Broadcast explícito enviado a package=$packageName con connected=$connected")
    }
    
    // Actualizar notificación de servicio
    private fun updateServiceNotification(text: String, isHighPriority: Boolean = false) {
        // Rebuilds the notification under id 1, the id given to startForeground, so only the
        // foreground notification's text changes. The PendingIntent matches the one built in
        // onCreate (request code 0, same intent). isHighPriority is passed through to
        // NotificationHelper.
        val mainActivityIntent = Intent(this, com.elrevik.app.MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            mainActivityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
        
        val notification = NotificationHelper.buildServiceNotification(this, text, pendingIntent, isHighPriority)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(1, notification)
    }
    
    // Lanzar MainActivity desde el servicio (tras el arranque del dispositivo)
    private fun launchMainActivity() {
        // Runs on the handler thread 3 s after the first connection that follows a boot start.
        // CLEAR_TASK together with NEW_TASK clears any existing task of MainActivity before
        // starting it, and from Android 12 NEW_DOCUMENT is added too. If startActivity throws, a
        // second try uses only NEW_TASK and CLEAR_TOP, and a second failure is only logged.
        try {
            val intent = Intent(this, com.elrevik.app.MainActivity::class.java).apply {
                // Flags para lanzar desde un servicio en background
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                }
            }
            startActivity(intent)
            Log.i(TAG, "MainActivity iniciada desde servicio (boot)")
        } catch (e: Exception) {
            Log.e(TAG, "Error al iniciar MainActivity desde servicio: ${e.message}", e)
            // Intentar con flags mínimos como fallback
            try {
                val fallbackIntent = Intent(this, com.elrevik.app.MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(fallbackIntent)
                Log.i(TAG, "MainActivity iniciada con flags básicos (fallback)")
            } catch (e2: Exception) {
                Log.e(TAG, "Error en fallback al iniciar MainActivity: ${e2.message}")
            }
        }
    }

    /**
     * Only the test action passes a sound type. Otherwise the type comes from alarm_sound_type,
     * and an unknown name selects alarm1 just like a missing one. The player goes into the field
     * before preparation finishes. Every caller releases the old player first or finds none.
     */
    private fun initializeMediaPlayer(soundType: String? = null) {
        try {
            Log.d(TAG, "Inicializando MediaPlayer para alarma (async)")
            
            // Leer el tipo de sonido desde preferencias solo si no se proporciona
            val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
            val finalSoundType = soundType ?: prefs.getString("alarm_sound_type", "ALARM1") ?: "ALARM1"
            
            Log.d(TAG, "Tipo de sonido seleccionado: $finalSoundType")
            
            // Mapeo del tipo de sonido a recurso raw
            val soundResId = when (finalSoundType) {
                "ALARM1" -> com.elrevik.app.R.raw.alarm1
                "ALARM2" -> com.elrevik.app.R.raw.alarm2
                "ALARM3" -> com.elrevik.app.R.raw.alarm3
                "ALARM4" -> com.elrevik.app.R.raw.alarm4
                else -> com.elrevik.app.R.raw.alarm1 // Por defecto ALARM1 si no coincide nada
            }
            
            try {
                Log.d(TAG, "Cargando sonido desde recurso raw: $finalSoundType")
                val newPlayer = MediaPlayer().apply {
                    // USAGE_ALARM plays through the alarm stream, the same stream whose volume
                    // playSound checks and raises.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
                    )
                    // Cargar el FileDescriptor del recurso raw
                    val assetFileDescriptor: android.content.res.AssetFileDescriptor = applicationContext.resources.openRawResourceFd(soundResId)
                    
                    setDataSource(
                        assetFileDescriptor.fileDescriptor,
                        assetFileDescriptor.startOffset,
                        assetFileDescriptor.length
                    )
                    // Closed right after setDataSource, because the player does not rely on this
                    // descriptor staying open.
                    assetFileDescriptor.close()
                    
                    isLooping = true  // Loop continuo hasta que se presione mute o reset
                    
                    // Listeners para debugging
                    setOnPreparedListener {
                        Log.i(TAG, "MediaPlayer preparado exitosamente con sonido: $finalSoundType")
                    }
                    // Returning false leaves the error unconsumed, so MediaPlayer then calls its
                    // completion listener, and none is set here.
                    setOnErrorListener { _, what, extra ->
                        Log.e(TAG, "Error en MediaPlayer: what=$what, extra=$extra")
                        false
                    }
                    
                    // Preparación asincrónica (no bloquea)
                    prepareAsync()
                }
                
                mediaPlayer = newPlayer
                Log.i(TAG, "MediaPlayer iniciado (preparación asíncrona en curso)")
            } catch (e: Exception) {
                Log.e(TAG, "Error al crear MediaPlayer con sonido $finalSoundType: ${e.message}", e)
                // On this path the new player was never assigned, so this releases whatever was in
                // the field before. It leaves null behind, and playSound rebuilds from there.
                mediaPlayer?.release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error general inicializando MediaPlayer: ${e.message}", e)
        }
    }

    /**
     * Plays only when not muted and the ringer is in normal mode, so silent and vibrate keep the
     * alarm quiet. An alarm volume of 0 is raised to 70% of the maximum, e.g. a maximum of 7 gives
     * (7 * 0.7).toInt() = 4. Flag 0 changes the volume without showing the volume UI.
     */
    private fun playSound() {
        if (isMuted) {
            Log.d(TAG, "Sonido muteado, no se reproduce")
            return
        }
        try {
            // Obtener modo del dispositivo
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ringerMode = audioManager.ringerMode
            
            Log.d(TAG, "Ringer mode: $ringerMode")
            
            // Solo en modo normal (no silencio, no vibración)
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // Verificar volumen de alarma
                val alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                
                Log.d(TAG, "Volumen alarma: $alarmVolume/$maxVolume")
                
                // Si volumen está en 0, ajustar a 70%
                if (alarmVolume == 0) {
                    Log.w(TAG, "Volumen de alarma en 0")
                    val newVolume = (maxVolume * 0.7).toInt()
                    try {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_ALARM,
                            newVolume,
                            0
                        )
                        Log.i(TAG, "Volumen de alarma ajustado a $newVolume")
                    } catch (e: Exception) {
                        Log.e(TAG, "No se pudo ajustar volumen: ${e.message}")
                    }
                }
                
                // Verificar que el MediaPlayer existe
                if (mediaPlayer == null) {
                    // The rebuild runs on the handler thread and the retry 500 ms later on the
                    // main thread. If the player is still null by then, attemptPlaySound only
                    // logs.
                    Log.e(TAG, "MediaPlayer es null, reinicializando...")
                    
                    // Reinicializar
                    handler.post {
                        initializeMediaPlayer()
                    }
                    
                    // Reintentar después de inicialización
                    mainHandler.postDelayed({
                        attemptPlaySound()
                    }, 500)
                    
                    return
                }
                
                // Reproducir
                attemptPlaySound()
                
            } else {
                Log.w(TAG, "Dispositivo no en modo normal, no se reproduce alarma")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing sound: ${e.message}", e)
        }
    }

    /**
     * start() is skipped when the player is already playing, so a second alarm during a looping
     * one keeps the sound going without restarting it. An IllegalStateException drops the player
     * and schedules a rebuild but does not retry, and the next playSound call plays the rebuilt
     * player.
     */
    private fun attemptPlaySound() {
        try {
            mediaPlayer?.let { player ->
                try {
                    if (!player.isPlaying) {
                        Log.i(TAG, "Iniciando sonido de alarma en loop continuo")
                        player.start()
                        isAlarmSounding = true
                        Log.i(TAG, "Alarma sonando. isPlaying=${player.isPlaying}, isLooping=${player.isLooping}")
                    } else {
                        Log.d(TAG, "La alarma ya está sonando")
                    }
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "MediaPlayer en estado inválido: ${e.message}. Reinicializando...")
                    mediaPlayer?.release()
                    mediaPlayer = null
                    // Reinicializar si el MediaPlayer está en estado inválido
                    handler.post {
                        initializeMediaPlayer()
                    }
                }
            } ?: run {
                Log.e(TAG, "MediaPlayer sigue siendo null")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en attemptPlaySound: ${e.message}", e)
        }
    }

    /**
     * stop() leaves MediaPlayer in the Stopped state, where start() is not allowed, so prepare()
     * runs right away, synchronously, to make the player playable for the next alarm. Nothing
     * happens when it is not playing. Any failure discards the player and rebuilds it on the
     * handler thread.
     */
    private fun stopAlarmSound() {
        try {
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    Log.i(TAG, "Deteniendo sonido de alarma")
                    player.stop()
                    player.prepare()
                    isAlarmSounding = false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping sound: ${e.message}")
            // Recrear MediaPlayer si hay error
            try {
                mediaPlayer?.release()
                mediaPlayer = null
                // Reinicializar de forma asincrónica en lugar de blocking
                handler.post {
                    initializeMediaPlayer()
                }
                isAlarmSounding = false
            } catch (recreateException: Exception) {
                Log.e(TAG, "Error recreating MediaPlayer: ${recreateException.message}")
            }
        }
    }

    // Variables para el monitoreo
    private var reconnectAttempts = 0
    /**
     * At most one reconnection is pending, because scheduleReconnection cancels the previous job
     * before creating the next.
     */
    private var reconnectJob: Job? = null
    /**
     * Counted across one outage. reconnectAttempts is reset only in onConnected and in
     * cancelReconnection.
     */
    private val MAX_RECONNECT_ATTEMPTS = 10 // Máximo 10 intentos
    /**
     * Attempt n, counting from 0, waits BASE * 2^n: 1 s, 2 s, 4 s and so on up to 512 s for the
     * tenth, about 17 minutes in total.
     */
    private val BASE_RECONNECT_DELAY_MS = 1000L // Delay base: 1 segundo
    /**
     * Both the interval between periodic checks and the delay before the first one.
     */
    private val CONNECTION_CHECK_INTERVAL_MS = 5000L // Verificar conexión cada 5 segundos

    /**
     * Inicia el monitoreo activo del estado de conexión
     */
    private fun startConnectionMonitoring() {
        // The runnable posts itself again after each check, so the chain keeps running on the
        // handler thread until stopConnectionMonitoring removes it.
        Log.d(TAG, "Iniciando monitoreo de conexión")
        connectionCheckRunnable = object : Runnable {
            override fun run() {
                checkConnectionState()
                handler.postDelayed(this, CONNECTION_CHECK_INTERVAL_MS)
            }
        }
        handler.postDelayed(connectionCheckRunnable!!, CONNECTION_CHECK_INTERVAL_MS)
    }

    /**
     * Detiene el monitoreo activo
     */
    private fun stopConnectionMonitoring() {
        // onDestroy also clears every handler message right after this and then quits the thread.
        Log.d(TAG, "Deteniendo monitoreo de conexión")
        connectionCheckRunnable?.let {
            handler.removeCallbacks(it)
        }
        connectionCheckRunnable = null
    }

    /**
     * Retorna una etiqueta legible del valor recibido en la alarma
     */
    private fun getValueForEventType(event_type: Int): String {
        // Gives the label sent as EXTRA_ALARM_VALUE: 1 and 5 give Alert, 2 and 3 give Warning, 4
        // gives Reset, and anything else, including the -1 used for a missing field, gives Info.
        return when (event_type) {
            1 -> "Alert"
            2 -> "Warning"
            3 -> "Warning"
            4 -> "Reset"
            5 -> "Alert"
            else -> "Info"
        }
    }

    /**
     * Procesa comandos MQTT recibidos
     */
    private fun handleCommand(payload: String) {
        // Commands arrive as JSON on this device's /cmd topic, and the type field tells them
        // apart. Non-JSON input, or an update command missing version, versionCode or url
        // (getString and getInt throw), ends in the outer catch, which publishes a command_error
        // event with the exception message. An unknown type is only logged.
        try {
            val json = JSONObject(payload)
            val type = json.optString("type", "")
            
            Log.i(TAG, "Comando recibido: type=$type")
            
            when (type) {
                "update" -> {
                    val version = json.getString("version")
                    val versionCode = json.getInt("versionCode")
                    val url = json.getString("url")
                    // The null fallback leaves sha256 null when the key is absent, and the log
                    // shows at most its first 16 characters.
                    val sha256 = json.optString("sha256", null)
                    val force = json.optBoolean("force", false)
                    // Defaults to 21 when the command does not give it.
                    val minAndroidVersion = json.optInt("minAndroidVersion", 21)
                    
                    Log.i(TAG, "Comando de actualización: version=$version, versionCode=$versionCode")
                    Log.i(TAG, "URL: $url")
                    Log.i(TAG, "SHA-256: ${sha256?.take(16)}...")
                    Log.i(TAG, "Force: $force, MinAndroid: $minAndroidVersion")
                    
                    // Crear información de actualización
                    val updateInfo = UpdateManager.UpdateInfo(
                        version,
                        versionCode,
                        url,
                        sha256,
                        force,
                        minAndroidVersion
                    )
                    
                    // Inicializar UpdateManager y verificar si hay update
                    val updateManager = UpdateManager(applicationContext)
                    // The callbacks report progress and outcome through the service notification,
                    // and success or error also as MQTT events that carry the version or the error
                    // text. No field of the service keeps the UpdateManager instance.
                    updateManager.setListener(object : UpdateManager.UpdateListener {
                        override fun onProgress(progress: Int) {
                            Log.d(TAG, "Actualización en progreso: $progress%")
                            updateServiceNotification("Actualizando: $progress%", true)
                        }
                        
                        override fun onSuccess() {
                            Log.i(TAG, "✅ Actualización completada exitosamente")
                            updateServiceNotification("Actualización instalada - Reiniciando...", true)
                            // Publicar evento de actualización exitosa
                            publishEvent("update_success", "Version: $version, Code: $versionCode")
                        }
                        
                        override fun onError(error: String) {
                            Log.e(TAG, "❌ Error en actualización: $error")
                            updateServiceNotification("Error en actualización", true)
                            // Publicar evento de error
                            publishEvent("update_error", "Error: $error")
                        }
                    })
                    
                    // Verificar si debe actualizar
                    if (updateManager.checkForUpdate(updateInfo)) {
                        // When checkForUpdate returns false, an update_not_needed event is
                        // published instead of downloading.
                        Log.i(TAG, "Nueva actualización disponible, iniciando descarga...")
                        updateServiceNotification("Descargando actualización...", true)
                        updateManager.downloadAndInstall(updateInfo)
                    } else {
                        Log.i(TAG, "No se requiere actualización (ya está actualizada o versión incompatible)")
                        publishEvent("update_not_needed", "Current version is up to date")
                    }
                }
                "reboot" -> {
                    Log.i(TAG, "Comando de reinicio recibido")
                    publishEvent("reboot_requested", "Device reboot via MQTT command")
                    // The 2 s delay gives the reboot_requested event, launched on its own
                    // coroutine just before, time to go out. DevicePolicyManager.reboot only works
                    // for the device owner app, which is checked first, so any other app just
                    // logs.
                    handler.postDelayed({
                        try {
                            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
                            val adminComponent = ComponentName(this, com.elrevik.app.receivers.DeviceAdminReceiver::class.java)
                            if (dpm.isDeviceOwnerApp(packageName)) {
                                Log.i(TAG, "Reiniciando dispositivo (Device Owner)...")
                                dpm.reboot(adminComponent)
                            } else {
                                Log.w(TAG, "No es Device Owner, no se puede reiniciar")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error al reiniciar: ${e.message}", e)
                        }
                    }, 2000)
                }
                else -> {
                    Log.w(TAG, "Comando desconocido: $type")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando comando: ${e.message}", e)
            publishEvent("command_error", "Error: ${e.message}")
        }
    }

    /**
     * Verifica el estado de conexión MQTT y la red
     */
    private fun checkConnectionState() {
        // Runs every 5 s on the handler thread and once after Wi-Fi is enabled. It connects only
        // when MQTT is down, no attempt or backoff is pending and isNetworkAvailable reports a
        // validated network. When a backoff is pending (isConnecting true), the call falls into
        // the last branch and logs that the network is unavailable.
        val networkAvailable = isNetworkAvailable()
        Log.d(TAG, "checkConnectionState(): isConnected=$isConnected, isNetworkAvailable=$networkAvailable")
        
        if (!isConnected && networkAvailable && !isConnecting) {
            Log.i(TAG, "MQTT desconectado pero red disponible, iniciando reconexión")
            updateServiceNotification("Reconectando...")
            
            // Reconectar usando las preferencias
            val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
            val host = prefs.getString("mqtt_host", "mqtt.broker.example") ?: "mqtt.broker.example"
            val user = prefs.getString("mqtt_user", "monitor_user") ?: "monitor_user"
            val pass = prefs.getString("mqtt_pass", "YOUR_MQTT_PASSWORD") ?: "YOUR_MQTT_PASSWORD"
            connect(host, user, pass)
        } else if (isConnected) {
            Log.d(TAG, "MQTT conectado, no se requiere reconexión")
        } else {
            Log.w(TAG, "Red no disponible, esperando...")
        }
    }

    /**
     * Verifica si hay conectividad de red con validación real
     */
    private fun isNetworkAvailable(): Boolean {
        // On API 23 and later it requires both INTERNET and VALIDATED, so a Wi-Fi network whose
        // internet access the system could not confirm counts as unavailable. Older versions
        // accept any connected network. When the network is up and MQTT is idle, it also starts a
        // background TCP probe of the broker, whose result only goes to the log and does not
        // change the returned value.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val hasValidatedNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network or no capabilities returns false right away, before the broker
            // probe.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            
            // Verificar que realmente tiene capacidad de internet y está validada
            val hasInternet = capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            
            Log.d(TAG, "isNetworkAvailable: hasInternet=$hasInternet, isValidated=$isValidated")
            
            // Solo retornar true si tiene internet Y está validada
            hasInternet && isValidated
        } else {
            @Suppress("DEPRECATION")
            val activeNetwork = connectivityManager.activeNetworkInfo
            activeNetwork?.isConnected == true
        }
        
        // Si hay red y no hay conexión MQTT, comprobar en segundo plano si el broker es alcanzable
        if (hasValidatedNetwork && !isConnected && !isConnecting) {
            serviceScope.launch {
                val brokerReachable = checkMqttBrokerReachability()
                Log.d(TAG, "Broker MQTT alcanzable: $brokerReachable")
            }
        }
        return hasValidatedNetwork
    }

    /**
     * Verifica si el broker MQTT es alcanzable
     */
    private suspend fun checkMqttBrokerReachability(): Boolean {
        // Opens and closes a plain TCP connection to the configured host on port 1883 with a 5 s
        // connect timeout. A DNS failure, a refused connection or a timeout all return false. It
        // sends no MQTT data, so true only means the port accepts connections.
        return withContext(Dispatchers.IO) {
            try {
                val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
                val host = prefs.getString("mqtt_host", "mqtt.broker.example") ?: "mqtt.broker.example"
                // Intentar conectar al puerto MQTT (1883)
                val socket = java.net.Socket()
                socket.connect(
                    java.net.InetSocketAddress(host, 1883),
                    5000 // timeout 5 segundos
                )
                socket.close()
                Log.i(TAG, "Broker MQTT $host:1883 es alcanzable")
                true
            } catch (e: Exception) {
                Log.w(TAG, "Broker MQTT no alcanzable: ${e.message}")
                false
            }
        }
    }

    /**
     * Programa una reconexión con backoff exponencial
     */
    private fun scheduleReconnection() {
        // Called from onDisconnected, with isConnecting already true so other triggers stay out
        // during the wait. The delay uses the count before the increment: the first call waits
        // 1000 * 2^0 = 1000 ms, the fourth 1000 * 2^3 = 8000 ms. The job clears isConnecting just
        // before it calls connect().
        reconnectJob?.cancel()
        
        // Once the limit is reached, reconnectAttempts stays at 10 until a successful connection
        // or cancelReconnection resets it. Until then, any further disconnect comes straight back
        // to this branch.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.w(TAG, "Máximo de intentos de reconexión alcanzado ($MAX_RECONNECT_ATTEMPTS)")
            updateServiceNotification("Reconexión fallida. Configure manualmente la red.")
            // No reconnection is pending: the periodic check and the network listeners may connect again.
            isConnecting = false
            return
        }

        val delayMs = (BASE_RECONNECT_DELAY_MS * Math.pow(2.0, reconnectAttempts.toDouble())).toLong()
        reconnectAttempts++
        
        Log.d(TAG, "Programando reconexión #$reconnectAttempts en ${delayMs}ms")
        
        // serviceScope supplies the parent job, so cancelling the scope in onDestroy also ends a
        // waiting reconnection. The handler's dispatcher replaces the IO dispatcher for this job,
        // so connect() is called from the handler thread.
        reconnectJob = serviceScope.launch(handler.asCoroutineDispatcher()) {
            delay(delayMs)
            // Liberar la marca de reconexión para que connect() no ignore la solicitud
            isConnecting = false
            val prefs = getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
            val host = prefs.getString("mqtt_host", "mqtt.broker.example") ?: "mqtt.broker.example"
            val user = prefs.getString("mqtt_user", "monitor_user") ?: "monitor_user"
            val pass = prefs.getString("mqtt_pass", "YOUR_MQTT_PASSWORD") ?: "YOUR_MQTT_PASSWORD"
            connect(host, user, pass)
        }
    }

    /**
     * Cancela el job de reconexión
     */
    private fun cancelReconnection() {
        // Used when Wi-Fi is switched off. It drops the pending job and sets the backoff back to
        // its first step.
        reconnectJob?.cancel()
        reconnectAttempts = 0
        isConnecting = false
    }

    /**
     * Initialized when the service object is constructed, so it already exists when onCreate
     * registers it, even though it is declared last. It is registered as not exported and runs on
     * the main thread. Dismiss cancels the tracked alert notification, stops the sound and clears
     * mute. Mute stops the sound until the next alarm. A status request broadcasts the current
     * flag again.
     */
    private val mqttReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_CANCEL_ALARM -> {
                    currentAlertNotificationId?.let { notificationId ->
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancel(notificationId)
                        currentAlertNotificationId = null
                    }
                    stopAlarmSound()
                    // Resetear mute cuando se presiona "descartar"
                    isMuted = false
                    Log.d(TAG, "Alarma descartada, isMuted reseteado a false")
                }
                ACTION_MUTE -> {
                    isMuted = true
                    // Detener el sonido si está sonando
                    stopAlarmSound()
                    Log.d(TAG, "Alarma silenciada, isMuted establecido a true")
                }
                ACTION_REQUEST_STATUS -> {
                    sendStatus(isConnected)
                }
                ACTION_TEST_ALARM_SOUND -> {
                    // Detener alarma anterior si está en curso
                    mediaPlayer?.release()
                    mediaPlayer = null
                    
                    // Obtener el tipo de sonido desde el intent si se proporciona
                    val soundType = intent?.getStringExtra("sound_type")
                    // A null sound_type falls back to the sound stored in preferences.
                    Log.d(TAG, "Probando sonido: $soundType")
                    
                    // Reinicializar con el nuevo sonido en un hilo separado para evitar bloqueo
                    handler.post {
                        initializeMediaPlayer(soundType)
                    }
                    
                    // Esperar a que el MediaPlayer se inicialice antes de reproducir
                    mainHandler.postDelayed({
                        // The 500 ms is a fixed wait, not a sign that preparation finished. If the
                        // player is still null then, playSound starts another rebuild and retry,
                        // still subject to mute and ringer mode.
                        playSound()
                    }, 500)
                }
                "com.elrevik.ACTION_PUBLISH_EVENT" -> {
                    // A missing event_type becomes info, and missing data becomes an empty string.
                    // Both then go through JSONObject.quote in publishEvent.
                    val eventType = intent?.getStringExtra("event_type") ?: "info"
                    val eventData = intent?.getStringExtra("event_data") ?: ""
                    Log.d(TAG, "Publicando evento personalizado: $eventType - $eventData")
                    publishEvent(eventType, eventData)
                }
                ACTION_STOP_TEST_ALARM_SOUND -> {
                    stopAlarmSound()
                }
            }
        }
    }

    /**
     * This service sends ACTION_STATUS, ACTION_ALARM_RECEIVED and ACTION_ALARM_RESET, and it
     * listens for ACTION_MUTE, ACTION_CANCEL_ALARM, ACTION_REQUEST_STATUS and the two test-sound
     * actions. The alarm message key has no package prefix, unlike the info and value keys, so
     * receivers must use these constants rather than typing the strings themselves.
     */
    companion object {
        const val ACTION_STATUS = "com.elrevik.ACTION_MQTT_STATUS"
        const val EXTRA_CONNECTED = "connected"
        const val ACTION_MUTE = "com.elrevik.ACTION_MUTE"
        const val ACTION_CANCEL_ALARM = "com.elrevik.ACTION_CANCEL_ALARM"
        const val ACTION_REQUEST_STATUS = "com.elrevik.ACTION_REQUEST_STATUS"
        const val ACTION_ALARM_RECEIVED = "com.elrevik.ACTION_ALARM_RECEIVED"
        const val ACTION_ALARM_RESET = "com.elrevik.ACTION_ALARM_RESET"
        const val EXTRA_ALARM_MESSAGE = "alarm_message"
        const val EXTRA_ALARM_INFO = "com.elrevik.EXTRA_ALARM_INFO"
        const val EXTRA_ALARM_VALUE = "com.elrevik.EXTRA_ALARM_VALUE"
        const val ACTION_TEST_ALARM_SOUND = "com.elrevik.app.TEST_ALARM_SOUND"
        const val ACTION_STOP_TEST_ALARM_SOUND = "com.elrevik.app.STOP_TEST_ALARM_SOUND"
    }
}
