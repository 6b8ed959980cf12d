package com.elrevik.app.mqtt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls once per second. Returns when the client is null or stopped, or when the scope is
 * cancelled.
 */
suspend fun CoroutineScope.watchMqttConnection(service: MqttService) {
    // Bucle de verificación del estado: sigue mientras el cliente esté en ejecución
    while (isActive) {
        if (service.mqttClient?.isRunning() == true)
        {
            delay(1000)
        }
        else{
            break
        }
    }
}
