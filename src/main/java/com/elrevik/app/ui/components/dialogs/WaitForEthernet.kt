/*
 * Polls for internet access only while the connection type is Ethernet, calling onConnected at the
 * first success or setting an error message once the attempts run out.
 */
package com.elrevik.app.ui.components.dialogs

import android.net.ConnectivityManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.elrevik.app.models.ConnectionType
import com.elrevik.app.utils.isInternetConnected
import kotlinx.coroutines.delay

internal suspend fun waitForEthernet(
    connectionTypeDelegate: MutableState<ConnectionType?>,
    connectivityManager: ConnectivityManager,
    onConnected: () -> Unit,
    errorMessageDelegate: MutableState<String?>
) {
    val connectionType by connectionTypeDelegate
    var errorMessage by errorMessageDelegate

    // Any other type, or null, returns at once and leaves the error message untouched.
    if (connectionType != ConnectionType.ETHERNET) return

    // Intentar detectar conexión Ethernet por 40 segundos
    repeat(20) {
        delay(2000)
        if (connectivityManager.isInternetConnected()) {
            onConnected()
            // Because repeat is inline, this return leaves waitForEthernet itself, so no error is
            // set.
            return
        }
    }

    // Si no se conectó
    errorMessage = "No se detectó conexión Ethernet. Verifique el cable."
}
