/*
 * Receives status broadcasts from PackageInstaller sessions and acts on them. A pending user
 * action launches the installer's confirmation screen. Success sends an in-app broadcast, then
 * saves a history entry on a background coroutine. Each of these two steps reads the version from
 * the package manager on its own. Every failure status is only logged.
 */
package com.elrevik.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.elrevik.app.models.EventType
import com.elrevik.app.models.HistoryEvent
import com.elrevik.app.utils.saveHistoryEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Broadcast Receiver que captura el resultado de las instalaciones de actualizaciones
 * via PackageInstaller Session API
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    /**
     * Shared log tag for every message in this receiver.
     */
    private val TAG = "UpdateInstallReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        // Falls back to a fixed text so failure logs never print null.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Sin mensaje"

        when (status) {
            // The installer asks the user first: its confirmation screen comes in EXTRA_INTENT.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Log.i(TAG, "Instalación pendiente de confirmación del usuario")
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }

            // The broadcast runs synchronously, but the history write is launched and not awaited,
            // so onReceive returns before the entry is saved.
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "✅ Actualización instalada exitosamente")
                
                // Publicar evento de actualización completada
                publishUpdateSuccessEvent(context)
                
                // Agregar al historial
                addUpdateToHistory(context)
            }

            // Failure branches differ only in their log text; none writes history or sends a
            // broadcast.
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                Log.e(TAG, "❌ Instalación bloqueada: $message")
                Log.e(TAG, "   Posibles causas: origen desconocido deshabilitado, política de seguridad")
            }

            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Log.e(TAG, "❌ Instalación abortada: $message")
            }

            PackageInstaller.STATUS_FAILURE_INVALID -> {
                Log.e(TAG, "❌ APK inválido: $message")
                Log.e(TAG, "   Posibles causas: APK corrupto, firma inválida")
            }

            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                Log.e(TAG, "❌ Conflicto durante instalación: $message")
                Log.e(TAG, "   Posibles causas: otra instalación en progreso")
            }

            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                Log.e(TAG, "❌ Error de almacenamiento: $message")
                Log.e(TAG, "   Posibles causas: espacio insuficiente")
            }

            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                Log.e(TAG, "❌ APK incompatible: $message")
                Log.e(TAG, "   Posibles causas: versión de Android incompatible, arquitectura diferente")
            }

            else -> {
                // Any status without its own branch lands here, including the generic
                // STATUS_FAILURE.
                Log.e(TAG, "❌ Estado desconocido: $status, mensaje: $message")
            }
        }
    }

    /**
     * Publica evento de actualización completada a MQTT
     */
    private fun publishUpdateSuccessEvent(context: Context) {
        // Any exception, such as a failed package lookup, is caught and logged so the receiver
        // does not crash.
        try {
            // Obtener información del dispositivo y versión
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            val versionName = packageInfo.versionName
            // longVersionCode holds versionCodeMajor in its high 32 bits; toInt keeps the low 32
            // bits, e.g. 0x0000000100000005 becomes 5.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }

            // Publicar evento vía broadcast interno
            val intent = Intent("com.elrevik.ACTION_PUBLISH_EVENT").apply {
                // Restricts delivery to receivers inside this app's own package.
                setPackage(context.packageName)
                putExtra("event_type", "update_completed")
                // With versionName "2.1" and code 21 this reads "Actualización completada: v2.1
                // (código: 21)".
                putExtra("event_data", "Actualización completada: v$versionName (código: $versionCode)")
            }
            context.sendBroadcast(intent)
            
            // Logged after sendBroadcast returns; this confirms only that the local broadcast was
            // sent.
            Log.i(TAG, "📡 Evento de actualización publicado vía MQTT")

        } catch (e: Exception) {
            Log.e(TAG, "Error publicando evento MQTT: ${e.message}", e)
        }
    }

    /**
     * Agrega entrada al historial de cambios de versión
     */
    private fun addUpdateToHistory(context: Context) {
        // A new scope on the IO dispatcher; nothing here keeps or cancels it, so the job outlives
        // onReceive.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val versionName = packageInfo.versionName
                // Same version derivation as in publishUpdateSuccessEvent.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                }

                // Recorded as CONFIG_CHANGE; text carries only the name, value carries both name
                // and code.
                val event = HistoryEvent(
                    type = EventType.CONFIG_CHANGE,
                    text = "Sistema actualizado a versión $versionName",
                    value = "v$versionName (código: $versionCode)"
                )

                saveHistoryEvent(context, event)
                Log.i(TAG, "📝 Evento de actualización agregado al historial")

            } catch (e: Exception) {
                // Errors from the lookup or the save are logged and the entry is dropped.
                Log.e(TAG, "Error agregando al historial: ${e.message}", e)
            }
        }
    }
}
