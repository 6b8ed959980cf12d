package com.elrevik.app.models

enum class EventType {
    ALARM,          // Alarmas normales
    RESET,          // Resets de alarmas
    CONFIG_CHANGE   // Cambios en configuración
}
