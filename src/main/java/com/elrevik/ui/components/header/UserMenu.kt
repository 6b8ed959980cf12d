package com.elrevik.ui.components.header

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.util.Log
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elrevik.app.receivers.DeviceAdminReceiver

/**
 * Dropdown menu del usuario con opciones del sistema
 */
@Composable
fun UserMenuDropdown(
    expanded: Boolean,
    savedMonitorId: String?,
    onDismiss: () -> Unit,
    onNavigateToNetworkConfig: () -> Unit,
    onNavigateToAdminPanel: () -> Unit,
    onRequestSettings: () -> Unit,
    onRequestReboot: () -> Unit,
    context: Context
) {
    // Every item calls onDismiss() before its action, so the menu is already closed when the
    // action runs.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss
    ) {
        // Información del usuario
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(
                text = "ID Monitor:",
                style = MaterialTheme.typography.caption,
                color = Color.Gray
            )
            // A null id shows "No configurado" instead of an empty line.
            Text(
                text = savedMonitorId ?: "No configurado",
                style = MaterialTheme.typography.body1,
                fontWeight = FontWeight.Bold
            )
        }

        Divider()

        // Configuración de red
        DropdownMenuItem(onClick = {
            onDismiss()
            onNavigateToNetworkConfig()
        }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Wifi,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF9C27B0)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text("Configurar Red")
            }
        }

        // Configuración
        DropdownMenuItem(onClick = {
            onDismiss()
            onRequestSettings()
        }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF4CAF50)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text("Configuración")
            }
        }

        Divider()

        // Administración
        DropdownMenuItem(onClick = {
            onDismiss()
            onNavigateToAdminPanel()
        }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.AdminPanelSettings,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF2196F3)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text("Panel de Admin")
            }
        }

        // Reiniciar dispositivo
        DropdownMenuItem(onClick = {
            onDismiss()
            onRequestReboot()
        }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.RestartAlt,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFFF9800)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text("Reiniciar Dispositivo")
            }
        }
    }
}

/**
 * Maneja el reinicio del dispositivo con password
 */
fun handleRebootWithPermission(
    onRequestPasswordConfirmation: () -> Unit
) {
    // This never reboots by itself. It only hands control to the password confirmation callback.
    onRequestPasswordConfirmation()
}

/**
 * Ejecuta el reinicio del dispositivo usando DevicePolicyManager, PowerManager o comandos del sistema
 */
fun executeReboot(context: Context) {
    var rebootSuccessful = false

    // Método 1: Device Policy Manager (requiere ser Device Owner)
    try {
        // If the service is null, the cast throws. The catch below then moves on to method 2
        // instead of crashing.
        val dpm =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // This must name the same receiver the device-owner grant was made for. The adb command in
        // the log message below uses this receiver.
        val adminComponent = ComponentName(
            context,
            DeviceAdminReceiver::class.java
        )

        // Verificar si la app es Device Owner
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            Log.i("UserMenu", "✅ App es Device Owner, usando DevicePolicyManager.reboot()")
            // DevicePolicyManager.reboot() throws SecurityException for apps that are not device
            // owner, so ownership is checked first. A non-owner skips straight to PowerManager.
            dpm.reboot(adminComponent)
            rebootSuccessful = true
            return
        } else {
            Log.w("UserMenu", "⚠️ App no es Device Owner, intentando métodos alternativos")
        }
    } catch (e: Exception) {
        Log.w("UserMenu", "DevicePolicyManager.reboot() falló: ${e.message}")
    }

    // Método 2: PowerManager reboot() (requiere permisos del sistema)
    try {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A null reason requests a plain reboot. Without the system REBOOT permission this throws
        // SecurityException, which is logged before trying su.
        powerManager.reboot(null)
        rebootSuccessful = true
        return
    } catch (e: SecurityException) {
        Log.w("UserMenu", "PowerManager.reboot() falló, intentando método alternativo: ${e.message}")
    } catch (e: Exception) {
        Log.w("UserMenu", "PowerManager.reboot() error: ${e.message}")
    }

    // Método 3: Comando directo del sistema (requiere root)
    try {
        // With -c, su runs "reboot" as a root shell. If su is absent, exec throws; if root is
        // refused, su exits non-zero. Either way control falls through to the plain command.
        // waitFor() blocks the calling thread until su exits.
        val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
        if (process.waitFor() == 0) {
            rebootSuccessful = true
            return
        }
    } catch (e: Exception) {
        Log.w("UserMenu", "Comando 'su -c reboot' falló: ${e.message}")
    }

    // Método 4: Comando reboot directo (para apps del sistema)
    try {
        // Without the rights to reboot, the command starts and then exits non-zero, which falls
        // through to the error message below, as a failure to launch does.
        if (Runtime.getRuntime().exec("reboot").waitFor() == 0) {
            rebootSuccessful = true
            return
        }
    } catch (e: Exception) {
        Log.w("UserMenu", "Comando 'reboot' directo falló: ${e.message}")
    }

    // Si todo falla, mostrar mensaje con instrucciones
    if (!rebootSuccessful) {
        // This is reached only when each of the four methods failed, since every success returns
        // at once. The long instructions go to the log, and the toast stays short.
        val errorMessage = buildString {
            appendLine("No se pudo reiniciar el dispositivo.")
            appendLine("")
            appendLine("SOLUCIONES:")
            appendLine("")
            appendLine("1. Configurar como Device Owner (recomendado):")
            appendLine("   Ejecutar desde PC con ADB:")
            appendLine("   adb shell dpm set-device-owner com.elrevik.app/.receivers.DeviceAdminReceiver")
            appendLine("")
            appendLine("2. Instalar como app de sistema:")
            appendLine("   - Requiere root")
            appendLine("   - Mover APK a /system/priv-app/")
            appendLine("")
            appendLine("3. Dispositivo con root:")
            append("   - Otorgar permisos root a la app")
        }

        Toast.makeText(
            context,
            "Error: No se tienen los permisos necesarios para reiniciar.\nConsulte los logs para más información.",
            Toast.LENGTH_LONG
        ).show()

        Log.e("UserMenu", errorMessage)
    }
}
