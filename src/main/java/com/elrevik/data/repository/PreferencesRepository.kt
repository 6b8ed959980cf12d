/*
 * Wraps the "elea_prefs" shared preferences in one process-wide instance that reads and writes the
 * monitor id, MQTT settings, button visibility, alarm volume, event history and an admin password.
 * Every setter goes through a SharedPreferences editor and apply(). History is stored as an
 * org.json array string, newest first and capped at 100 entries; each save reloads it, prepends
 * the new event and rewrites the whole array. exportPreferences and importPreferences move the raw
 * key/value map out and back in. StorageUtils reads and writes the same file, including
 * "monitor_id" and "history_events".
 */
package com.elrevik.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.elrevik.app.models.EventType
import com.elrevik.app.models.HistoryEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Repository für App-Preferences (Singleton)
 */
class PreferencesRepository(context: Context) {

    /**
     * Only this SharedPreferences handle is kept; the constructor's context is not stored.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "elea_prefs"

        // Keys
        private const val KEY_MONITOR_ID = "monitor_id"
        private const val KEY_MQTT_BROKER = "mqtt_broker"
        private const val KEY_MQTT_PORT = ""
        private const val KEY_MQTT_USERNAME = "mqtt_username"
        private const val KEY_MQTT_PASSWORD = "mqtt_password"
        private const val KEY_SHOW_SILENCE_BUTTON = "show_silence_button"
        private const val KEY_SHOW_DISMISS_BUTTON = "show_dismiss_button"
        private const val KEY_ALARM_VOLUME = "alarm_volume"
        private const val KEY_HISTORY_EVENTS = "history_events"
        private const val KEY_ADMIN_PASSWORD = "admin_password"

        // Defaults
        private const val DEFAULT_MQTT_BROKER = "broker.hivemq.com"
        private const val DEFAULT_MQTT_PORT = 1883
        private const val DEFAULT_ALARM_VOLUME = 80
        private const val DEFAULT_ADMIN_PASSWORD = "elea123"
        private const val MAX_HISTORY_EVENTS = 100

        // @Volatile lets a thread see an instance published by another thread without entering the
        // lock.
        @Volatile
        private var INSTANCE: PreferencesRepository? = null

        // Double-checked locking: the first check skips the lock once an instance exists, and the
        // second check, inside synchronized, makes sure two racing threads create only one.
        // Calling the constructor directly bypasses this.
        fun getInstance(context: Context): PreferencesRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PreferencesRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // ==================== Monitor ID ====================

    fun getMonitorId(): String? = prefs.getString(KEY_MONITOR_ID, null)

    fun saveMonitorId(id: String) {
        prefs.edit().putString(KEY_MONITOR_ID, id).apply()
    }

    fun clearMonitorId() {
        // After removal getMonitorId returns null, so getMqttTopic falls back to "default".
        prefs.edit().remove(KEY_MONITOR_ID).apply()
    }

    // ==================== MQTT Settings ====================

    fun getMqttBrokerUrl(): String =
        prefs.getString(KEY_MQTT_BROKER, DEFAULT_MQTT_BROKER) ?: DEFAULT_MQTT_BROKER

    fun saveMqttBrokerUrl(url: String) {
        prefs.edit().putString(KEY_MQTT_BROKER, url).apply()
    }

    /**
     * Returns DEFAULT_MQTT_PORT (1883) until saveMqttPort has stored a value.
     */
    fun getMqttPort(): Int = prefs.getInt(KEY_MQTT_PORT, DEFAULT_MQTT_PORT)

    fun saveMqttPort(port: Int) {
        prefs.edit().putInt(KEY_MQTT_PORT, port).apply()
    }

    fun getMqttUsername(): String? = prefs.getString(KEY_MQTT_USERNAME, null)

    /**
     * Passing null to putString removes the key, so getMqttUsername returns null afterwards;
     * saveMqttPassword behaves the same way.
     */
    fun saveMqttUsername(username: String?) {
        prefs.edit().putString(KEY_MQTT_USERNAME, username).apply()
    }

    fun getMqttPassword(): String? = prefs.getString(KEY_MQTT_PASSWORD, null)

    fun saveMqttPassword(password: String?) {
        prefs.edit().putString(KEY_MQTT_PASSWORD, password).apply()
    }

    /**
     * Generiert das MQTT-Topic basierend auf der Monitor-ID
     */
    fun getMqttTopic(): String {
        // For example, monitor id "A7" gives "elea/alarm/A7", and no saved id gives
        // "elea/alarm/default".
        val monitorId = getMonitorId() ?: "default"
        return "elea/alarm/$monitorId"
    }

    // ==================== Button Visibility ====================

    var showSilenceButton: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SILENCE_BUTTON, true)
        set(show) = prefs.edit().putBoolean(KEY_SHOW_SILENCE_BUTTON, show).apply()

    var showDismissButton: Boolean
        get() = prefs.getBoolean(KEY_SHOW_DISMISS_BUTTON, true)
        set(show) = prefs.edit().putBoolean(KEY_SHOW_DISMISS_BUTTON, show).apply()

    // ==================== Alarm Volume ====================

    var alarmVolume: Int
        get() = prefs.getInt(KEY_ALARM_VOLUME, DEFAULT_ALARM_VOLUME)
        set(volume) = prefs.edit().putInt(KEY_ALARM_VOLUME, volume.coerceIn(0, 100)).apply()

    // ==================== History ====================

    fun getHistoryEvents(): List<HistoryEvent> {
        // A missing key reads as "[]", which parses to an empty list.
        val historyJson = prefs.getString(KEY_HISTORY_EVENTS, "[]") ?: "[]"
        val historyList = mutableListOf<HistoryEvent>()

        try {
            val jsonArray = JSONArray(historyJson)
            for (i in 0 until jsonArray.length()) {
                // An unreadable entry is skipped, so the entries after it are still loaded and kept.
                try {
                    // getString, getLong and EventType.valueOf throw if type or timestamp is
                    // missing or unknown, which skips the entry; text falls back to "message" and
                    // then to "", and value defaults to "Info".
                    val obj = jsonArray.getJSONObject(i)
                    // Support both old and new format
                    historyList.add(
                        HistoryEvent(
                            id = obj.getString(""),
                            type = EventType.valueOf(obj.getString("type")),
                            text = obj.optString("text", obj.optString("message", "")),
                            value = obj.optString("value", "Info"),
                            timestamp = obj.getLong("timestamp")
                        )
                    )
                } catch (e: Exception) {
                    Log.e("PreferencesRepository", "Error loading history entry $i: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Text that does not parse as a JSON array ends up here, and no events are returned.
            Log.e("PreferencesRepository", "Error loading history: ${e.message}")
        }

        // The result is sorted newest first whatever the stored order; timestamps 5, 9, 7 come
        // back as 9, 7, 5.
        return historyList.sortedByDescending { it.timestamp }
    }

    fun saveHistoryEvent(event: HistoryEvent) {
        try {
            // Reading through getHistoryEvents drops unreadable entries and sorts by timestamp, so
            // only readable entries are rewritten, newest first.
            val currentEvents = getHistoryEvents().toMutableList()
            // The new event goes to the front before the cap, so take keeps it and drops the
            // oldest; a later load sorts it by its timestamp.
            currentEvents.add(0, event)

            // Begrenze auf maximale Anzahl
            val eventsToSave = currentEvents.take(MAX_HISTORY_EVENTS)

            val jsonArray = JSONArray()
            for (e in eventsToSave) {
                val obj = JSONObject().apply {
                    put("", e.id)
                    // The type is written by enum name so getHistoryEvents can read it back with
                    // valueOf.
                    put("type", e.type.name)
                    put("text", e.text)
                    put("value", e.value)
                    put("timestamp", e.timestamp)
                }
                jsonArray.put(obj)
            }
            prefs.edit().putString(KEY_HISTORY_EVENTS, jsonArray.toString()).apply()
        } catch (e: Exception) {
            // On failure the stored history stays as it was.
            Log.e("PreferencesRepository", "Error saving history event: ${e.message}")
        }
    }

    fun clearHistory() {
        // After removal getHistoryEvents reads the "[]" default and returns an empty list.
        prefs.edit().remove(KEY_HISTORY_EVENTS).apply()
    }

    // ==================== Admin Password ====================

    fun getAdminPassword(): String =
        prefs.getString(KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD) ?: DEFAULT_ADMIN_PASSWORD

    fun setAdminPassword(password: String) {
        prefs.edit().putString(KEY_ADMIN_PASSWORD, password).apply()
    }

    // ==================== Clear All Data ====================

    /**
     * Löscht alle gespeicherten Daten
     */
    fun clearAll() {
        // Removes every key in elea_prefs, including those written by StorageUtils, so every
        // getter falls back to its default.
        prefs.edit().clear().apply()
    }

    // ==================== Export / Import ====================

    /**
     * Exportiert alle Einstellungen als Map für Backup
     */
    fun exportPreferences(): Map<String, Any?> {
        // The map holds every stored key, including the history string and the admin password.
        return prefs.all
    }

    /**
     * Importiert Einstellungen aus einem Backup
     */
    fun importPreferences(data: Map<String, Any?>) {
        val editor = prefs.edit()
        for ((key, value) in data) {
            // Values of any other type, including null and string sets, are ignored, and keys
            // missing from data keep their current values because nothing is cleared first.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Float -> editor.putFloat(key, value)
                is Long -> editor.putLong(key, value)
            }
        }
        // All puts are committed together in one apply.
        editor.apply()
    }
}
