package com.elrevik.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.elrevik.app.mqtt.MqttService

/**
 * Starts MqttService when the device has booted, with `from_boot` so that the service opens
 * MainActivity once it has connected.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val serviceIntent = Intent(context, MqttService::class.java).putExtra("from_boot", true)
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
