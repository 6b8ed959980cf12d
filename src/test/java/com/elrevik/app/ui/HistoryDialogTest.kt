/*
 * Opens the history dialog while it is empty, then checks, after an alarm and a reset, that both
 * are listed with the newest first. The alarm's event_name and device_info are joined into
 * "PULSADOR - Sala 3".
 */
package com.elrevik.app.ui

import com.elrevik.app.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryDialogTest : AppTest() {
    @Test
    fun listsTheAlarmsAndResetsReceivedNewestFirst() {
        startConnected()
        host.click("Últimas alertas")
        assertShows("No hay alertas registradas")
        host.click("Cerrar")
        alarm("""{"event_type":2,"event_name":"PULSADOR","device_info":"Sala 3","message":"Alarma en sala 3"}""")
        assertShows("Alarma en sala 3")
        alarm("reset")
        assertGone("Alarma en sala 3")
        host.click("Últimas alertas")
        assertShows("Últimas alertas")
        val lines = host.screen()
        val reset = lines.indexOfFirst { it.contains("Alarma reseteada") }
        val alarm = lines.indexOfFirst { it.contains("PULSADOR - Sala 3") }
        // The range requires the reset line to be found and to come above the alarm line. The
        // screen text is the failure message.
        assertTrue(lines.joinToString("\n"), reset in 0 until alarm)
        assertTrue(host.shows("RESET · Reset") && host.shows("ALARM · Warning"))
        host.click("Cerrar")
        assertGone("Alarma reseteada")
    }
}
