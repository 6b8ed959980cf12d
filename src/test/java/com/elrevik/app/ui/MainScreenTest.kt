package com.elrevik.app.ui

import com.elrevik.app.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {
    @Test
    fun connectedScreenShowsTheSidebarAndItsMenu() {
        startConnected()
        listOf("Últimas alertas", "Configuración de Internet", "Ajustes", "ElreVik", "v0.3", "Sin alertas activas")
            .forEach { assertTrue(it, host.shows(it)) }
        // Each pair is a menu item and the dialog it opens, and "Ajustes del sistema" asks the
        // same exit confirmation as "Salir". The menu is opened again on each pass, and both IDs
        // are checked every time.
        for ((item, dialog) in listOf("Salir" to "Confirmar Salida", "Reiniciar" to "Confirmar Reinicio", "Ajustes del sistema" to "Confirmar Salida")) {
            host.click("Más opciones")
            assertShows("ID monitor: $monitor")
            assertTrue(host.shows("ID dispositivo: ${host.deviceId}"))
            host.click(item)
            assertShows(dialog)
            host.click("Cancelar")
            assertGone(dialog)
        }
    }

    @Test
    fun offlineViewOffersInternetSettingsAndTheUserMenu() {
        launchConfigured(monitor, "mqtt_host" to "127.0.0.3")
        assertShows("Sin conexión")
        host.click("Configuración de Internet")
        assertShows("Configurar Internet")
        host.click("Cancelar")
        assertGone("Configurar Internet")
        host.click("Usuario")
        listOf("ID monitor: $monitor", "ID dispositivo: ${host.deviceId}", "Ajustes", "Cuenta MQTT", "Ajustes del sistema", "Reiniciar", "Salir")
            .forEach { assertTrue(it, host.shows(it)) }
    }
}
