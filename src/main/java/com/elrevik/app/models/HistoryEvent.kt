/*
 * History log entry tagged with an EventType; id and timestamp default to a fresh UUID and the
 * current time.
 */
package com.elrevik.app.models

import java.util.UUID

data class HistoryEvent(
    val id: String = UUID.randomUUID().toString(),
    val type: EventType,
    val text: String,
    val value: String,
    val timestamp: Long = System.currentTimeMillis()
)
