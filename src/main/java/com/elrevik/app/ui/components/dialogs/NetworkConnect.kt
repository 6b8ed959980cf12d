/*
 * Launches a coroutine that adds a WiFi configuration built from the entered SSID and password,
 * asks WifiManager to enable and reconnect to it, waits three seconds, and then checks
 * connectivity through isInternetConnected. The caller's MutableState holders carry every result.
 * Success calls onConnected. Any failure puts a Spanish message in errorMessage and sets isLoading
 * to false.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

import androidx.compose.runtime.MutableState

import com.elrevik.app.utils.isInternetConnected

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun CoroutineScope.connectToNetwork(
    context: Context,
    connectivityManager: ConnectivityManager,
    onConnected: () -> Unit,
    ssid: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) = launch {
    try {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val networkConfig = WifiConfiguration().apply {
            // The SSID and the key are wrapped in literal double quotes, so an entered SSID of
            // Casa is stored as "Casa" with the quotes included.
            SSID = "\"${ssid.value}\""
            if (password.value.isNotBlank()) {
                preSharedKey = "\"${password.value}\""
            } else {
                // A blank or whitespace-only password gives an open network with no key
                // management.
                allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
        }

        // addNetwork returns -1 when the configuration is rejected, and that case stops here.
        val netId = wifiManager.addNetwork(networkConfig)
        if (netId != -1) {
            wifiManager.enableNetwork(netId, true)
            wifiManager.reconnect()
        } else {
            errorMessage.value = "Error al agregar la red WiFi"
            isLoading.value = false
            return@launch
        }

        // This is a fixed wait, because enableNetwork and reconnect return before the join has
        // finished.
        delay(3000) // Esperar a que se establezca la conexión
    } catch (e: Exception) {
        errorMessage.value = "Error: ${e.message}"
        isLoading.value = false
        return@launch
    }

    // Verificar conexión
    try {
        // This is reached only if the setup block above neither threw nor returned.
        val connected = isInternetConnected(connectivityManager)
        if (connected) {
            onConnected()
            return@launch
        } else {
            errorMessage.value = "No se pudo conectar. Verifique la contraseña."
        }
    } catch (e: Exception) {
        errorMessage.value = "Error: ${e.message}"
    }

    isLoading.value = false
}
