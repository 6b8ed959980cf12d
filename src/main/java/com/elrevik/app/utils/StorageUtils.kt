/*
 * Keeps the monitor id and a capped event history in the "elea_prefs" shared preferences, and
 * reads the device's ANDROID_ID. The history is a single JSON-like string under "history_events".
 * It is built by joining strings and read back by splitting on delimiters, not through a JSON
 * library. saveHistoryEvent reads the stored list through readHistoryInto, appends the new event,
 * keeps the last 100 and rewrites the whole string. loadHistoryEvents uses the same reader.
 * PreferencesRepository uses the same file and keys.
 */
package com.elrevik.app.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.elrevik.app.models.EventType
import com.elrevik.app.models.HistoryEvent

/**
 * Returns null until saveMonitorId has stored a value.
 */
fun getSavedMonitorId(context: Context): String? {
    val prefs = context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    return prefs.getString("monitor_id", null)
}

fun getAndroidDeviceId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    Log.d("StorageUtils", "getAndroidDeviceId(): ANDROID_ID = $androidId")
    // A null ANDROID_ID is turned into an empty string, so callers always get a non-null String.
    return androidId ?: ""
}

fun saveMonitorId(context: Context, monitorId: String) {
    val prefs = context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    // apply() writes to disk in the background, but later reads through these preferences see the
    // new value at once.
    prefs.edit().putString("monitor_id", monitorId).apply()
}

fun saveHistoryEvent(context: Context, event: HistoryEvent) {
    val prefs = context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    // A missing key reads as "[]", so the first save starts from an empty list.
    val historyJson = prefs.getString("history_events", "[]") ?: "[]"

    try {
        val historyList = mutableListOf<HistoryEvent>()

        // Entries that readHistoryInto skips are not in historyList, so the rewrite below leaves
        // them out.
        readHistoryInto(historyJson, historyList)

        historyList.add(event)
        // Events are appended, so the list runs oldest to newest and takeLast keeps the newest
        // 100; with 100 stored plus one new event, the oldest is dropped and 100 remain.
        val limitedList = historyList.takeLast(100)

        // Objects are joined with ",", so neighbours meet as "},{", the delimiter readHistoryInto
        // splits on; the timestamp is written unquoted as the last field.
        val json = limitedList.joinToString(",", "[", "]") { e ->
            val textJson = e.text.replace("\"", "\\\"")
            val valueJson = e.value.replace("\"", "\\\"")
            """{"id":"${e.id}","type":"${e.type}","text":"$textJson","value":"$valueJson","timestamp":${e.timestamp}}"""
        }

        // Nothing is written until the whole string is built, so an exception earlier leaves the
        // stored history as it was.
        prefs.edit().putString("history_events", json).apply()
    } catch (e: Exception) {
        Log.e("StorageUtils", "Error saving history event: ${e.message}")
    }
}

/**
 * Returns events in stored order, or an empty list when nothing is stored.
 */
fun loadHistoryEvents(context: Context): List<HistoryEvent> {
    val prefs = context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    val historyJson = prefs.getString("history_events", "[]") ?: "[]"
    val historyList = mutableListOf<HistoryEvent>()

    try {
        readHistoryInto(historyJson, historyList)
    } catch (e: Exception) {
        Log.e("StorageUtils", "Error loading history events: ${e.message}")
    }

    return historyList
}

/**
 * Adds the events stored in [historyJson] to [historyList], one by one; an unreadable entry is
 * skipped and the others are kept. Both saving and loading read the history this way.
 */
private fun readHistoryInto(historyJson: String, historyList: MutableList<HistoryEvent>) {
    // An exact "[]" means no events, so nothing is parsed.
    if (historyJson != "[]") {
        // trim strips the outer brackets and "},{" separates the objects; for example
        // [{"id":"a",…},{"id":"b",…}] gives two items.
        val jsonArray = historyJson.trim('[', ']').split("},{")
        for (item in jsonArray) {
            try {
                val cleanItem = item.trim('{', '}')
                // Splitting on "," between quoted fields turns
                // "id":"x","type":"ALARM","text":"t","value":"v","timestamp":123 into five parts,
                // from "id":"x to timestamp":123.
                val parts = cleanItem.split("\",\"")
                // Items with fewer than four parts match neither branch and are dropped without a
                // log line.
                if (parts.size >= 5) {
                    // New format: {id, type, text, value, timestamp}
                    val id = parts[0].substringAfter("\":\"")
                    // valueOf throws for an unknown name; the catch below then skips only this
                    // entry.
                    val type = EventType.valueOf(parts[1].substringAfter("\":\""))
                    val text = parts[2].substringAfter("\":\"").replace("\\\"", "\"")
                    val value = parts[3].substringAfter("\":\"").replace("\\\"", "\"")
                    // A timestamp that is not a number is replaced by the current time.
                    val timestamp = parts[4].substringAfter("\":").trim().toLongOrNull() ?: System.currentTimeMillis()
                    historyList.add(HistoryEvent(id, type, text, value, timestamp))
                } else if (parts.size >= 4) {
                    // Legacy format: {id, type, message, timestamp} - convert to new format
                    val id = parts[0].substringAfter("\":\"")
                    // Legacy entries become ALARM if the type part contains "ALARM", and RESET
                    // otherwise.
                    val type = if (parts[1].contains("ALARM")) EventType.ALARM else EventType.RESET
                    val message = parts[2].substringAfter("\":\"")
                    val timestamp = parts[3].substringAfter("\":").trim().toLongOrNull() ?: System.currentTimeMillis()
                    // Legacy entries have no value field, so they get "Info".
                    historyList.add(HistoryEvent(id, type, message, "Info", timestamp))
                }
            } catch (e: Exception) {
                Log.e("StorageUtils", "Skipping unreadable history entry: ${e.message}")
            }
        }
    }
}
