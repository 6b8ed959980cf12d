/*
 * Exercises PreferencesRepository on Robolectric's application context, covering the order and
 * limit of its history and settings that survive export, clearAll and import.
 */
package com.elrevik.data.repository

import androidx.test.core.app.ApplicationProvider
import com.elrevik.app.models.EventType
import com.elrevik.app.models.HistoryEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {
    private val repository = PreferencesRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun historyReadsBackNewestFirstAndKeeps100() {
        val events = (1..102).map {
            // it % 3 cycles through the first three event types, and the timestamps run from 1000
            // to 102000 ms.
            HistoryEvent(type = EventType.values()[it % 3], text = "Evento \"$it\", sala", value = "v$it", timestamp = it * 1000L)
        }
        events.forEach(repository::saveHistoryEvent)
        // Newest comes first here, unlike loadHistoryEvents: event 102 leads and events 1 and 2
        // are dropped.
        assertEquals(events.reversed().take(100), repository.getHistoryEvents())
    }

    @Test
    fun settingsAndTheirExportImport() {
        repository.saveMonitorId("A12")
        repository.saveMqttPort(8883)
        // 150 is above the allowed range and reads back as 100.
        repository.alarmVolume = 150
        repository.showDismissButton = false
        // The topic is built from the monitor id as elea/alarm/<id>.
        assertEquals("elea/alarm/A12", repository.getMqttTopic())
        assertEquals(100, repository.alarmVolume)
        val exported = repository.exportPreferences()
        repository.clearAll()
        // After clearAll, the port falls back to its default of 1883.
        assertEquals(1883, repository.getMqttPort())
        // Import restores the port, the monitor id and the dismiss flag from the exported value.
        repository.importPreferences(exported)
        assertEquals(8883, repository.getMqttPort())
        assertEquals("A12", repository.getMonitorId())
        assertEquals(false, repository.showDismissButton)
    }
}
