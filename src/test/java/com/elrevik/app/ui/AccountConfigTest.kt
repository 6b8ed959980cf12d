/*
 * Drives the MQTT account form reached from the offline view and checks that the host, user and
 * password typed there are saved to the preferences under mqtt_host, mqtt_user and mqtt_pass. Only
 * the monitor ID is stored beforehand, so the screen starts as "Sin conexión"; the 40-second wait
 * covers the time the service takes to connect once the account is saved.
 */
package com.elrevik.app.ui

import android.Manifest
import com.elrevik.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountConfigTest : AppTest() {
    @Test
    fun accountSetFromTheOfflineViewConnectsTheService() {
        host.prepare()
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        host.prefs.edit().putString("monitor_id", monitor).commit()
        host.start()
        assertShows("Sin conexión")
        host.click("Usuario")
        host.click("Cuenta MQTT")
        assertShows("Servidor MQTT")
        host.type("Servidor MQTT", "127.0.0.1")
        host.type("Usuario", "monitor")
        host.type("Contraseña", "clave")
        host.click("Guardar")
        assertEquals("127.0.0.1", host.prefs.getString("mqtt_host", null))
        assertEquals("monitor", host.prefs.getString("mqtt_user", null))
        assertEquals("clave", host.prefs.getString("mqtt_pass", null))
        assertShows("Sin alertas activas", 40.0)
    }
}
