package com.elrevik.app.network

/**
 * Modelo de datos para representar una red WiFi detectada.
 */
data class WifiNetwork(
    val ssid: String,           // Nombre de la red (SSID)
    val bssid: String,          // Dirección MAC del punto de acceso
    val signalLevel: Int,       // Nivel de señal en dBm (típicamente -100 a 0)
    val signalStrength: Int,    // Intensidad de señal en porcentaje (0-100)
    val capabilities: String,   // Capacidades de seguridad (WPA2, WEP, etc.)
    val frequency: Int,         // Frecuencia en MHz (2400 = 2.4GHz, 5000 = 5GHz)
    val isSecure: Boolean,      // True si la red está protegida
) {
    /**
     * Obtiene el tipo de seguridad legible.
     */
    fun getSecurityType(): String {
        // Order matters: "WPA" is a substring of "WPA2" and "WPA3", so the more specific checks
        // must come first. Empty capabilities yield "Abierta".
        return when {
            capabilities.contains("WPA3") -> "WPA3"
            capabilities.contains("WPA2") -> "WPA2"
            capabilities.contains("WPA") -> "WPA"
            capabilities.contains("WEP") -> "WEP"
            else -> "Abierta"
        }
    }

    /**
     * Obtiene la banda de frecuencia (2.4GHz o 5GHz).
     */
    fun getBand(): String {
        // Anything above 4900 MHz reports "5 GHz": 2437 gives "2.4 GHz", 5180 gives "5 GHz".
        return if (frequency > 4900) "5 GHz" else "2.4 GHz"
    }

    /**
     * Obtiene descripción de la intensidad de señal.
     */
    fun getSignalDescription(): String {
        // First match wins, so 80 gives "Excelente" and 79 gives "Buena".
        return when {
            signalStrength >= 80 -> "Excelente"
            signalStrength >= 60 -> "Buena"
            signalStrength >= 40 -> "Regular"
            signalStrength >= 20 -> "Débil"
            else -> "Muy débil"
        }
    }
}
