/*
 * Subscribes the service's MQTT client to an alerts topic and a command topic in a single call,
 * both at QoS 1, so a message may be delivered more than once.
 */
package com.elrevik.app.mqtt

import android.util.Log

import io.github.davidepianca98.mqtt.Subscription
import io.github.davidepianca98.mqtt.packets.Qos
import io.github.davidepianca98.mqtt.packets.mqttv5.SubscriptionOptions

fun MqttService.subscribeToAlerts(alertsTopic: String, commandTopic: String) {
    try {
        val subscriptions = listOf(
            Subscription(alertsTopic, SubscriptionOptions(Qos.AT_LEAST_ONCE)),
            Subscription(commandTopic, SubscriptionOptions(Qos.AT_LEAST_ONCE)) // Suscripción a comandos
        )
        mqttClient?.subscribe(subscriptions)
        Log.i(TAG, "Suscrito a: $alertsTopic")
        Log.i(TAG, "Suscrito a: $commandTopic (comandos de actualización)")
    } catch (e: Exception) {
        // The exception is logged and not rethrown, so the caller gets no signal that subscribing
        // failed.
        Log.e(TAG, "Error suscribiéndose: ${e.message}", e)
    }
}
