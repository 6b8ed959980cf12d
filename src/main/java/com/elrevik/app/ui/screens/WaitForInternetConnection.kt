package com.elrevik.app.ui.screens

import android.net.ConnectivityManager
import com.elrevik.app.utils.isInternetConnected
import kotlinx.coroutines.delay

/**
 * Checks for internet every two seconds, up to ten times, and calls [onConnected] once it is available.
 */
internal suspend fun waitForInternetConnection(connectivityManager: ConnectivityManager, onConnected: () -> Unit): Unit {
    var attempts = 0
    while (attempts < 10) {
        // The wait comes before each check, so checks run at 2 s through 20 s; if none succeeds,
        // it returns without calling onConnected.
        delay(2000)
        attempts++
        if (isInternetConnected(connectivityManager)) {
            onConnected()
            return
        }
    }
}
