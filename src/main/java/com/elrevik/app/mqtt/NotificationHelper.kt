/*
 * Sets up and builds the app's Android notifications over two channels: a quiet one for the
 * ongoing foreground-service notice and a loud one for alarms. On Android 8 and later,
 * createChannels must run before these notifications are posted, because the builders only name a
 * channel ID and the channel then decides importance, sound and vibration. Both builders only
 * build and return a Notification; posting it is left to the caller.
 */
package com.elrevik.app.mqtt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

object NotificationHelper {
    /**
     * These IDs tie each built notification to a channel created below; a different ID is a
     * different channel, not a change to the existing one.
     */
    const val CHANNEL_ID_SERVICE = "elea_service_channel"
    const val CHANNEL_ID_ALERTS = "elea_alerts_channel"

    /** Crea los canales de notificación una sola vez (seguro para llamar más veces) */
    fun createChannels(context: Context) {
        // Notification channels exist only from API 26, so older versions return with nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val serviceChannel = NotificationChannel(
            CHANNEL_ID_SERVICE,
            "Elea Monitor Service",
            NotificationManager.IMPORTANCE_LOW // notificación de servicio principal silenciosa
        ).apply {
            description = "Foreground service channel for ElreVik"
            setShowBadge(false)
        }

        val alertsChannel = NotificationChannel(
            CHANNEL_ID_ALERTS,
            "Elea Monitor Alerts",
            NotificationManager.IMPORTANCE_HIGH // las alertas deben despertar/sonar
        ).apply {
            description = "Channel for alarm notifications"
            // Sonido de notificación por defecto del sistema
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            setSound(soundUri, audioAttrs)
            enableVibration(true)
        }

        // Creating a channel whose ID already exists does not reset its importance or sound, so
        // later edits to these settings do not reach installs where the channel was already
        // created.
        nm.createNotificationChannel(serviceChannel)
        nm.createNotificationChannel(alertsChannel)
    }

    /** Notificación para el Foreground Service (ongoing) */
    fun buildServiceNotification(
        context: Context,
        text: String,
        pendingIntent: PendingIntent? = null,
        isHighPriority: Boolean = false
    ): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_SERVICE)
            .setContentTitle("ElreVik")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // reemplaza por tu ic_notification
            .setOngoing(true) // el sistema no la elimina fácilmente
            .setPriority(if (isHighPriority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            .setShowWhen(false)

        // Sound and vibration defaults are added only when there is both a tap intent and high
        // priority; high priority with a null intent gets neither.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
            builder.setAutoCancel(false)
            if (isHighPriority) {
                // Hace la notificación más visible cuando se pide prioridad alta
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            }
        }
        return builder.build()
    }

    /** Notificación para ALERTA.  Esta sí 'despierta' al usuario */
    fun buildAlertNotification(
        context: Context,
        title: String,
        body: String
    ): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID_ALERTS)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(android.R.drawable.ic_dialog_alert) // reemplaza por un ícono específico
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
    }
}
