/*
 * Shows WifiScanDialog alone and checks that it scans on opening with no click and lists the
 * network with its WPA2 security. It also checks that a pick asks for the WiFi password, and that
 * after cancelling, manual entry offers an SSID field.
 */
package com.elrevik.app.ui.network

import com.elrevik.app.AppTest
import com.elrevik.app.ui.components.dialogs.WifiScanDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w1280dp-h800dp-land")
class WifiScanDialogTest : AppTest() {
    @Test
    fun scansOnOpeningListsSelectsAndOffersManualEntry() {
        host.wifi("Casa", -45, "[WPA2-PSK-CCMP][ESS]")
        host.show { WifiScanDialog(onDismiss = {}, onConnected = {}) }
        assertShows("WPA2", 5.0)
        host.click("Casa")
        assertShows("Red seleccionada:", 5.0)
        assertTrue(host.shows("Contraseña WiFi"))
        host.click("CANCELAR")
        host.click("INGRESO MANUAL")
        assertTrue(host.waitUntil(5.0) { host.screen().any { it.startsWith("field SSID") } })
    }
}
