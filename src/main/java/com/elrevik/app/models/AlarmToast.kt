/*
 * Alarm message record; unless passed in, each instance gets a random UUID id, the creation time
 * as timestamp, ALARMA priority and sound enabled.
 */
package com.elrevik.app.models

import java.util.UUID

data class AlarmToast(
    val id: String = UUID.randomUUID().toString(),
    val message: String,
    val info: String,
    val priority: AlarmPriority = AlarmPriority.ALARMA,
    val shouldPlaySound: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
    val value: String = "Alert"
)
