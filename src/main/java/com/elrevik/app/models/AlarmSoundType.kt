/*
 * Four selectable alarm sounds, each with a Spanish label and a short description for display.
 */
package com.elrevik.app.models

/**
 * Modelos de datos para alarmas
 */

enum class AlarmSoundType(val displayName: String, val description: String) {
    ALARM1("Alarma 1", "Sonido clásico de alarma"),
    ALARM2("Alarma 2", "Tono de emergencia"),
    ALARM3("Alarma 3", "Alerta continua"),
    ALARM4("Alarma 4", "Sirena suave")
}
