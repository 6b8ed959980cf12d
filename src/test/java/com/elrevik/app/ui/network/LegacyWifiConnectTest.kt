/*
 * Calls connectToWifi directly, outside any composable. It passes plain state holders for the
 * SSID, password, error and loading flag, plus a callback that records success. A first call must
 * add "Casa" and enable it. After the shadow is told to fail addNetwork, a second call must not
 * connect, must set the error text and must clear loading.
 */
package com.elrevik.app.ui.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.compose.runtime.mutableStateOf
import com.elrevik.app.AppTest
import com.elrevik.app.ui.components.dialogs.connectToWifi
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** connectToWifi, the path before API 29; in a class of its own, as WifiManager's shadow keeps what it enabled. */
class LegacyWifiConnectTest : AppTest() {
    @Test
    fun legacyWifiConnectAddsAndEnablesTheNetworkOrReportsARefusal() = runTest {
        host.prepare()
        val wifiManager = host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectivityManager = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val error = mutableStateOf<String?>(null)
        // Loading starts true, so the final assertion shows that the failed call cleared it.
        val loading = mutableStateOf(true)
        var connected = false
        val connect = suspend {
            connectToWifi(host.app, connectivityManager, { connected = true }, mutableStateOf("Casa"), mutableStateOf("clave"), error, loading)
        }
        connect()
        assertTrue(error.value, connected)
        // The first element of lastEnabledNetwork is the network ID. The stored SSID carries the
        // quotes that WifiConfiguration uses for text SSIDs.
        val networkId = shadowOf(wifiManager).lastEnabledNetwork.first
        assertEquals("\"Casa\"", shadowOf(wifiManager).getWifiConfiguration(networkId).SSID)
        connected = false
        shadowOf(wifiManager).setAddNetworkFailure()
        connect()
        assertFalse(connected)
        assertEquals("Error al agregar la red", error.value)
        assertFalse(loading.value)
    }
}
