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

class NetworkConfigTest : AppTest() {
    private val wifiSettings = "android.settings.WIFI_SETTINGS"

    private fun openWifi() {
        startConnected()
        host.click("Configuración de Internet")
        assertShows("Configurar Internet")
        host.click("WiFi")
        assertShows("Configurar WiFi")
    }

    private fun cableUnplugged() {
        startConnected()
        host.network(false)
        assertShows("Configurar Internet", 2.5)
        host.click("Ethernet")
        assertShows("Ethernet (Conexión Cableada)")
    }

    @Test
    fun scannedNetworksAreListedStrongestFirstAndOneIsConfigured() {
        host.wifi("Oficina", -80, "[WPA2-PSK-CCMP][ESS]")
        host.wifi("Casa", -45, "[WPA2-PSK-CCMP][ESS]")
        host.wifi("Libre", -65, "[ESS]")
        openWifi()
        host.click("Escanear Redes WiFi")
        assertShows("📶 Casa")
        val lines = host.screen()
        val order = listOf("Casa", "Libre", "Oficina").map { ssid -> lines.indexOfFirst { it.contains("📶 $ssid") } }
        assertEquals(lines.joinToString("\n"), order.sorted(), order)
        assertEquals(2, lines.count { it.contains("🔒 WPA2") })
        assertEquals(3, lines.count { it.contains("Señal: ") })
        host.click("📶 Casa")
        assertShows("Nombre de la red (SSID): Casa")
        host.type("Contraseña", "secreta")
        host.click("Configurar")
        assertShows("Configure la red 'Casa' en Ajustes y vuelva a la app")
        assertEquals(wifiSettings, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun aNetworkTypedByHandIsConfigured() {
        openWifi()
        host.type("Nombre de la red (SSID)", "Manual")
        host.type("Contraseña", "clave")
        host.click("Configurar")
        assertShows("Configure la red 'Manual' en Ajustes y vuelva a la app")
        assertEquals(wifiSettings, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun anEmptyScanAndAScanTooSoonAreReported() {
        openWifi()
        host.click("Escanear Redes WiFi")
        assertShows("No se encontraron redes WiFi")
        host.click("Escanear Redes WiFi")
        assertShows("segundos antes de escanear nuevamente")
    }

    @Test
    fun losingTheNetworkOpensTheDialog() {
        startConnected()
        host.network(false)
        assertShows("Configurar Internet", 2.5)
    }

    @Test
    fun anEthernetConnectionClosesTheDialogAndStartsTheService() {
        cableUnplugged()
        host.wait(3.0)
        assertTrue(host.shows("Ethernet (Conexión Cableada)"))
        val starts = host.startId
        host.network(true)
        assertGone("Configurar Internet", 5.0)
        assertTrue(host.startId > starts)
    }

    @Test
    fun ethernetWithoutACableTimesOut() {
        cableUnplugged()
        assertShows("No se detectó conexión Ethernet. Verifique el cable.", 45.0)
    }

    @Test
    fun legacyWifiConnectAddsAndEnablesTheNetworkOrReportsARefusal() = runTest {
        host.prepare()
        val wifiManager = host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectivityManager = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(true)
        var connected = false
        val connect = suspend {
            connectToWifi(host.app, connectivityManager, { connected = true }, mutableStateOf("Casa"), mutableStateOf("clave"), error, loading)
        }
        connect()
        assertTrue(error.value, connected)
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
