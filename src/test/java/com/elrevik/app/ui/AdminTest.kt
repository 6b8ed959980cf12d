package com.elrevik.app.ui

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.elrevik.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AdminTest : AppTest() {
    private val password = "<ADMIN_PASSWORD>"

    /**
     * The exit, system-settings and reboot confirmations all share this password field label, and
     * each takes the label of its confirm button.
     */
    private fun confirmWithPassword(button: String) {
        host.type("Contraseña de administrador", password)
        host.click(button)
    }

    @Test
    fun wrongAdminPasswordIsRefused() {
        launchConfigured(monitor, "mqtt_host" to "127.0.0.3")
        host.click("Usuario")
        host.click("Ajustes")
        host.type("Contraseña", "1234")
        host.click("Entrar")
        assertShows("Contraseña incorrecta")
        assertFalse(host.shows("Configuración del Monitor"))
    }

    @Test
    fun savedSettingsChangeTheScreenTheAlarmsAndTheTopic() {
        startConnected()
        host.click("Ajustes")
        host.type("Contraseña", password)
        host.click("Entrar")
        assertShows("Configuración del Monitor")
        // The surrounding spaces check that the ID is stored trimmed, as "B7".
        host.type("ID del Monitor", " B7 ")
        host.type("Ubicación del Monitor", "Sala 3")
        // The end of the test checks what these toggles change: the B7 alarm shows no SILENCIAR or
        // DESCARTAR buttons.
        host.toggle(0)
        host.toggle(1)
        host.click("Cambiar sonido")
        host.click("Alarma 3")
        host.click("Guardar configuración")
        assertShows("Configuración guardada exitosamente")
        assertEquals("B7", host.prefs.getString("monitor_id", null))
        assertEquals("ALARM3", host.prefs.getString("alarm_sound_type", null))
        host.click("Cerrar")
        assertShows("ElreVik de Sala 3")
        assertShows("Sin alertas activas")
        // The restarted service subscribes on its own thread: the alarm goes out once it has.
        assertTrue(host.waitUntil(20.0) { ShadowLog.getLogsForTag("MqttService").any { it.msg.startsWith("Suscrito a: elea/alarm/B7 ") } })
        // The second argument sends the alarm to B7, so it only appears if the service moved its
        // subscription to the new ID.
        alarm("Alarma en B7", "B7")
        assertShows("Alarma en B7")
        assertFalse(host.shows("SILENCIAR") || host.shows("DESCARTAR"))
    }

    @Test
    fun testSoundPlaysThroughTheService() {
        startConnected()
        host.click("Ajustes")
        host.type("Contraseña", password)
        host.click("Entrar")
        host.click("Probar sonido")
        assertTrue(host.waitUntil(5.0) { sounding() })
    }

    @Test
    fun backAsksTheExitPasswordThenLeavesLockTask() {
        startConnected()
        val activity = host.activity()!!
        // Once connected, the activity runs in lock task mode. Back only asks for confirmation,
        // and the activity finishes and leaves lock task only after the password.
        assertTrue(shadowOf(activity).isLockTask)
        host.back()
        assertShows("Confirmar Salida")
        confirmWithPassword("Confirmar")
        assertTrue(activity.isFinishing)
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun systemSettingsOpenAndLockTaskReturnsWithTheApp() {
        startConnected()
        val activity = host.activity()!!
        host.click("Más opciones")
        host.click("Ajustes del sistema")
        confirmWithPassword("Confirmar")
        // otherScreen holds the intent that opened the system settings. Lock task is dropped while
        // they are open and comes back once back returns to the app.
        assertEquals(Settings.ACTION_SETTINGS, host.otherScreen?.action)
        assertFalse(shadowOf(activity).isLockTask)
        host.back()
        assertTrue(shadowOf(activity).isLockTask)
    }

    @Test
    fun rebootGoesThroughThePowerManager() {
        startConnected()
        host.click("Más opciones")
        host.click("Reiniciar")
        assertShows("Confirmar Reinicio")
        confirmWithPassword("Reiniciar")
        val powerManager = host.app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The shadow counts reboot calls, so exactly one request must pass the dialog, which then
        // closes.
        assertEquals(1, shadowOf(powerManager).timesRebooted)
        assertGone("Confirmar Reinicio")
    }
}
