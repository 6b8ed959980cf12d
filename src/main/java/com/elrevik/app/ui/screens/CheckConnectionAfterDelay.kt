/*
 * Sleeps three seconds, checks connectivity once, then calls onConnected, or reports an error and
 * clears loading.
 */
package com.elrevik.app.ui.screens

import android.net.ConnectivityManager
import com.elrevik.app.utils.isInternetConnected
import kotlinx.coroutines.delay

/**
 * Waits three seconds, then reports whether the connection succeeded.
 */
internal suspend fun checkConnectionAfterDelay(connectivityManager: ConnectivityManager, onConnected: () -> Unit, onErrorMessage: (String) -> Unit, onLoadingChange: (Boolean) -> Unit): Unit {
    delay(3000)
    if (isInternetConnected(connectivityManager)) {
        onConnected()
    } else {
        onErrorMessage("No se pudo conectar. Verifique la contraseña.")
        // Loading is cleared only here; on success onConnected must handle it.
        onLoadingChange(false)
    }
}
