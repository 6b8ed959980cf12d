package com.elrevik.app.models

/**
 * Tipos de conexión de red disponibles en la app
 */
enum class ConnectionType {
    WIFI,
    ETHERNET
}
