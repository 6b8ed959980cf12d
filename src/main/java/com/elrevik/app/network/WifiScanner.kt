package com.elrevik.app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Componente para escanear y detectar redes WiFi disponibles.
 */
class WifiScanner(private val context: Context) {

    companion object {
        private const val TAG = "WifiScanner"
    }

    private val wifiManager: WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Starts at 0, so the first canScan() returns true.
     */
    private var lastScanTime = 0L
    private val SCAN_THROTTLE_MS = 30_000L // 30 segundos entre escaneos

    /**
     * Verifica si se puede realizar un nuevo escaneo (throttling).
     */
    fun canScan(): Boolean {
        val currentTime = System.currentTimeMillis()
        val timeSinceLastScan = currentTime - lastScanTime
        return timeSinceLastScan >= SCAN_THROTTLE_MS
    }

    /** Segundos de cooldown restantes tras el último escaneo. */
    fun getSecondsUntilNextScan(): Int {
        if (canScan()) return 0
        val currentTime = System.currentTimeMillis()
        val timeSinceLastScan = currentTime - lastScanTime
        val remainingMs = SCAN_THROTTLE_MS - timeSinceLastScan
        // Integer division truncates: 29,500 ms left returns 29, and under 1,000 ms left returns 0
        // while canScan() is still false.
        return (remainingMs / 1000).toInt()
    }

    /**
     * Inicia un escaneo ÚNICO de redes y devuelve los resultados.
     * 
     * NO HACE ESCANEO CONTINUO - Solo escanea una vez y devuelve los resultados.
     * 
     * @return Flow con lista de redes encontradas (una sola emisión)
     */
    fun scanNetworks(): Flow<List<WifiNetwork>> = callbackFlow {
        // close() must run before returning, because callbackFlow throws if the block ends with
        // the channel still open. The receiver is not registered yet, so nothing needs
        // unregistering.
        if (!wifiManager.isWifiEnabled) {
            Log.w(TAG, "WiFi está deshabilitado, no se puede escanear")
            trySend(emptyList())
            close()
            return@callbackFlow
        }

        // BroadcastReceiver para recibir resultados del escaneo
        val scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                        // When false, scanResults still returns the previously stored results,
                        // which may be stale or empty.
                        val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                        if (success) {
                            val results = wifiManager.scanResults
                            val networks = parseScanResults(results)
                            Log.i(TAG, "Escaneo completado: ${networks.size} redes encontradas")
                            trySend(networks)
                        } else {
                            Log.w(TAG, "Escaneo falló o resultados no actualizados")
                            // Intentar obtener resultados en caché
                            val cachedResults = wifiManager.scanResults
                            val networks = parseScanResults(cachedResults)
                            trySend(networks)
                        }
                        // Any SCAN_RESULTS_AVAILABLE_ACTION broadcast ends the flow after one
                        // list, even one caused by a scan started elsewhere.
                        close() // Cerrar después de recibir los resultados
                    }
                }
            }
        }

        // Registrar el receiver
        val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // The flags overload exists from API 33; RECEIVER_NOT_EXPORTED stops other apps from
        // delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                scanReceiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(scanReceiver, intentFilter)
        }

        // Iniciar el escaneo
        val scanStarted = try {
            // The receiver is registered first so the results broadcast cannot arrive before
            // anything listens.
            @Suppress("DEPRECATION")
            wifiManager.startScan()
        } catch (e: SecurityException) {
            Log.e(TAG, "No hay permisos para escanear WiFi: ${e.message}")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando escaneo WiFi: ${e.message}")
            false
        }

        if (scanStarted) {
            // Only a started scan resets the cooldown; a refused or failed scan leaves canScan()
            // unchanged.
            lastScanTime = System.currentTimeMillis()
            Log.i(TAG, "Escaneo WiFi iniciado")
        } else {
            Log.w(TAG, "No se pudo iniciar el escaneo, usando resultados en caché")
            // Aún así, intentar obtener resultados en caché
            val cachedResults = wifiManager.scanResults
            val networks = parseScanResults(cachedResults)
            trySend(networks)
            // Closing here still runs awaitClose, which unregisters the receiver registered above.
            close()
        }

        // Cleanup cuando se cancela el Flow
        awaitClose {
            try {
                context.unregisterReceiver(scanReceiver)
            } catch (e: Exception) {
                Log.w(TAG, "Error desregistrando receiver: ${e.message}")
            }
        }
    }

    /**
     * Convierte los resultados de escaneo de Android a nuestro modelo WifiNetwork.
     * Filtra redes sin nombre y elimina duplicados por SSID.
     */
    private fun parseScanResults(results: List<ScanResult>): List<WifiNetwork> {
        // distinctBy keeps the first result per SSID in input order, not the strongest, because
        // sorting happens afterwards.
        return results
            .filter { it.SSID.isNotEmpty() } // Filtrar redes sin nombre
            .distinctBy { it.SSID } // Eliminar duplicados por SSID
            .map { scanResult ->
                WifiNetwork(
                    ssid = scanResult.SSID,
                    bssid = scanResult.BSSID,
                    signalLevel = scanResult.level, // Nivel en dBm
                    signalStrength = WifiManager.calculateSignalLevel(scanResult.level, 100), // 0-100%
                    capabilities = scanResult.capabilities,
                    frequency = scanResult.frequency,
                    // Una red [ESS] solo se considera segura si usa WPA o WEP
                    isSecure = scanResult.capabilities.let { cap ->
                        !cap.contains("[ESS]") || cap.contains("WPA") || cap.contains("WEP")
                    }
                )
            }
            .sortedByDescending { it.signalStrength } // Ordenar por intensidad de señal
    }

    /**
     * Obtiene información de la red WiFi actual a la que está conectado el dispositivo.
     */
    fun getCurrentNetwork(): WifiNetwork? {
        return try {
            @Suppress("DEPRECATION")
            val wifiInfo = wifiManager.connectionInfo
            // "<unknown ssid>" is reported when no SSID is available. Otherwise the SSID may come
            // wrapped in double quotes, which removeSurrounding strips only when both ends have
            // one.
            if (wifiInfo != null && wifiInfo.ssid != "<unknown ssid>") {
                WifiNetwork(
                    ssid = wifiInfo.ssid.removeSurrounding("\""),
                    bssid = wifiInfo.bssid ?: "",
                    signalLevel = wifiInfo.rssi,
                    signalStrength = WifiManager.calculateSignalLevel(wifiInfo.rssi, 100),
                    capabilities = "", // No disponible en WifiInfo
                    frequency = wifiInfo.frequency,
                    isSecure = true // Asumimos que está conectado a una red segura
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo red actual: ${e.message}")
            null
        }
    }
}
