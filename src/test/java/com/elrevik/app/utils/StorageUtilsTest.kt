/*
 * Saves events with saveHistoryEvent and reads them back with loadHistoryEvents on Robolectric's
 * application context. The events must come back equal and in saving order, including quotes and
 * commas in their text and events without a timestamp. After 105 saves, only the last 100 are
 * kept.
 */
package com.elrevik.app.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elrevik.app.models.EventType
import com.elrevik.app.models.HistoryEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageUtilsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun savedEventsReadBackEqual() {
        val events = listOf(
            HistoryEvent(type = EventType.ALARM, text = "PULSADOR - Sala 3", value = "Alert", timestamp = 1_700_000_000_000),
            HistoryEvent(type = EventType.RESET, text = "Alarma reseteada", value = "Reset", timestamp = 1_700_000_001_000),
            HistoryEvent(type = EventType.CONFIG_CHANGE, text = "Sistema actualizado a versión 0.4", value = "v0.4 (código: 4)"),
            HistoryEvent(type = EventType.ALARM, text = "Puerta \"norte\", planta 2", value = "Warning"),
        )
        events.forEach { saveHistoryEvent(context, it) }
        assertEquals(events, loadHistoryEvents(context))
    }

    @Test
    fun keepsTheLast100Events() {
        val events = (1..105).map { HistoryEvent(type = EventType.ALARM, text = "Alarma $it", value = "Info", timestamp = it.toLong()) }
        events.forEach { saveHistoryEvent(context, it) }
        // Events 6 to 105 remain, oldest first, so the first five saves are dropped.
        assertEquals(events.takeLast(100), loadHistoryEvents(context))
    }
}
