/*
 * Adds a Wi-Fi network built from the ssid and password states, asks the system to switch to it,
 * waits three seconds, then checks for internet access. Results return only through the states and
 * callback: onConnected on success, otherwise an error message with isLoading set back to false.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.elrevik.app.utils.isInternetConnected
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun connectToWifi(
    context: Context,
    connectivityManager: ConnectivityManager,
    onConnected: () -> Unit,
    ssidDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    errorMessageDelegate: MutableState<String?>,
    isLoadingDelegate: MutableState<Boolean>
) {
    // These delegated locals read and write the passed MutableStates, so each assignment below
    // updates the caller's UI state.
    val ssid by ssidDelegate
    val wifiPassword by passwordDelegate
    var errorMessage by errorMessageDelegate
    var isLoading by isLoadingDelegate

    try {
        // Obtener el WifiManager
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        // Configuración de la red
        val wifiConfig = WifiConfiguration().apply {
            // WifiConfiguration takes SSID and key wrapped in double quotes, so an SSID of MyNet
            // is stored as "MyNet".
            SSID = "\"${ssid}\""

            // A blank password leaves preSharedKey unset, so the network is added without a key.
            if (wifiPassword.isNotBlank()) {
                preSharedKey = "\"${wifiPassword}\""
            }
        }

        // Agregar y conectar
        val addNetworkResult = wifiManager.addNetwork(wifiConfig)

        // addNetwork returns -1 when the configuration is rejected; any other value is the network
        // id used by enableNetwork.
        if (addNetworkResult == -1) {
            errorMessage = "Error al agregar la red"
            isLoading = false
            return
        }

        wifiManager.enableNetwork(addNetworkResult, true)
        wifiManager.reconnect()

        // Esperar a que la conexión se establezca antes de verificar
        delay(3000)

        // Verificar conexión
        if (connectivityManager.isInternetConnected()) {
            onConnected()
        } else {
            errorMessage = "No se pudo conectar. Verifique la contraseña."
            isLoading = false
        }
    } catch (e: CancellationException) {
        // A cancelled caller, such as a dismissed dialog, is cancelled, not shown an error.
        throw e
    } catch (e: Exception) {
        errorMessage = "Error: ${e.message}"
        isLoading = false
    }
}
