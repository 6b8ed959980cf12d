/*
 * Renders AppHeader on its own with the menu already open and records, in order, which callback
 * each menu item fires. The expected list shows that every item calls onDismissMenu before its own
 * action. The title joins the location into "ElreVik de Sala 3", and the monitor ID is shown with
 * it.
 */
package com.elrevik.app.ui

import com.elrevik.app.AppTest
import com.elrevik.ui.components.header.AppHeader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppHeaderTest : AppTest() {
    @Test
    fun headerShowsLogoTitleAndAMenuThatCallsBack() {
        val called = mutableListOf<String>()
        host.show {
            AppHeader(
                savedMonitorId = "A12",
                deviceLocation = "Sala 3",
                showUserMenu = true,
                onUserMenuToggle = {},
                onDismissMenu = { called += "dismiss" },
                onNavigateToNetworkConfig = { called += "network" },
                onNavigateToAdminPanel = { called += "admin" },
                onRequestSettings = { called += "settings" },
                onRequestReboot = { called += "reboot" }
            )
        }
        assertTrue(host.shows("ElreVik de Sala 3") && host.shows("A12"))
        assertTrue(host.screen().contains("icon ExampleCorp Logo"))
        host.click("Configurar Red")
        host.click("Configuración")
        host.click("Panel de Admin")
        host.click("Reiniciar Dispositivo")
        assertEquals(listOf("dismiss", "network", "dismiss", "settings", "dismiss", "admin", "dismiss", "reboot"), called)
    }
}
