/*
 * Three priority levels an alarm can carry; AlarmToast defaults to ALARMA.
 */
package com.elrevik.app.models

enum class AlarmPriority {
    ALARMA, ADVERTENCIA, INFO
}
