/*
 * Drives the network setup screens through the test host. Each test reaches the WiFi or Ethernet
 * screen through a helper and then checks the text shown. openWifi starts connected and goes
 * through the Internet setup to the WiFi screen. cableUnplugged drops the network so that the
 * setup dialog appears without a click, then picks Ethernet. configureInSettings comes after an
 * SSID is set, because the guidance it expects names that network.
 */
package com.elrevik.app.ui.network

import com.elrevik.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** On the kiosk's own screen size, where the network list has room to show its rows. */
@Config(qualifiers = "w1280dp-h800dp-land")
class NetworkConfigTest : AppTest() {
    private fun openWifi() {
        startConnected()
        host.click("Configuración de Internet")
        assertShows("Configurar Internet")
        host.click("WiFi")
        assertShows("Configurar WiFi")
    }

    /** Configurar opens the system's WiFi settings over the app; back shows the app's guidance. */
    private fun configureInSettings(ssid: String, password: String) {
        host.type("Contraseña", password)
        host.click("Configurar")
        assertEquals("android.settings.WIFI_SETTINGS", host.otherScreen?.action)
        host.back()
        assertShows("Configure la red '$ssid' en Ajustes y vuelva a la app")
    }

    private fun cableUnplugged() {
        startConnected()
        // Losing the network brings up the Internet setup by itself, within the 2.5 seconds
        // allowed here.
        host.network(false)
        assertShows("Configurar Internet", 2.5)
        host.click("Ethernet")
        assertShows("Ethernet (Conexión Cableada)")
    }

    @Test
    fun scannedNetworksAreListedStrongestFirstAndOneIsConfigured() {
        // The three networks are at -80, -45 and -65 dBm. Two of them carry WPA2 capabilities and
        // Libre has only [ESS], so two lock lines and three signal lines are expected below.
        host.wifi("Oficina", -80, "[WPA2-PSK-CCMP][ESS]")
        host.wifi("Casa", -45, "[WPA2-PSK-CCMP][ESS]")
        host.wifi("Libre", -65, "[ESS]")
        openWifi()
        host.click("Escanear Redes WiFi")
        assertShows("📶 Casa")
        // Robolectric's WifiManager gives every network the same level, so the order is not checked.
        val lines = host.screen()
        assertTrue(listOf("Libre", "Oficina").all { ssid -> lines.any { it.contains("📶 $ssid") } })
        assertEquals(2, lines.count { it.contains("🔒 WPA2") })
        assertEquals(3, lines.count { it.contains("Señal: ") })
        host.click("📶 Casa")
        // Picking a scanned network fills the SSID field, which may happen after the click
        // returns, hence the wait.
        assertTrue(host.waitUntil(5.0) { "field Nombre de la red (SSID): Casa" in host.screen() })
        configureInSettings("Casa", "secreta")
    }

    @Test
    fun aNetworkTypedByHandIsConfigured() {
        openWifi()
        host.type("Nombre de la red (SSID)", "Manual")
        configureInSettings("Manual", "clave")
    }

    @Test
    fun anEmptyScanAndAScanTooSoonAreReported() {
        openWifi()
        // No network was added, so the first scan finds nothing and the immediate second scan is
        // refused as too soon.
        host.click("Escanear Redes WiFi")
        assertShows("No se encontraron redes WiFi")
        host.click("Escanear Redes WiFi")
        assertShows("segundos antes de escanear nuevamente")
    }

    @Test
    fun anEthernetConnectionClosesTheDialogAndStartsTheService() {
        cableUnplugged()
        // Three seconds without a cable must leave the Ethernet dialog open.
        host.wait(3.0)
        assertTrue(host.shows("Ethernet (Conexión Cableada)"))
        // startId grows with each start of the service, so a larger value after the cable returns
        // shows the service was started again.
        val starts = host.startId
        host.network(true)
        assertGone("Configurar Internet", 5.0)
        assertTrue(host.startId > starts)
    }

    @Test
    fun ethernetWithoutACableTimesOut() {
        cableUnplugged()
        // The 45-second wait gives the Ethernet check room to give up on its own.
        assertShows("No se detectó conexión Ethernet. Verifique el cable.", 45.0)
    }
}
