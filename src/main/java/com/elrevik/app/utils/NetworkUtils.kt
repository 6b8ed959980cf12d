package com.elrevik.app.utils

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * True when the active network has internet access and is validated, the same test that
 * MqttService makes before it connects.
 */
fun isInternetConnected(connectivityManager: ConnectivityManager): Boolean {
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

@JvmName("isInternetConnectedExtension")
fun ConnectivityManager.isInternetConnected(): Boolean = isInternetConnected(this)
