/*
 * Builds the body of a user dropdown menu: a monitor ID block, a device serial block, then action
 * items separated by dividers. It comes in two forms: a ColumnScope extension function, and a
 * class that holds the same inputs and draws them from Content(). Every input flag is a
 * MutableState owned by the caller. Each click closes the menu and sets another flag, such as the
 * exit dialog, reboot dialog or admin panel. No item starts an action itself; whatever reads those
 * flags does that later.
 */
package com.elrevik.app.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Must be called inside a ColumnScope, for example a dropdown's content. The onClick lambdas are
 * wrapped in remember with no keys, so they keep the MutableState objects received on the first
 * composition.
 */
@Composable
internal fun ColumnScope.MainScreenDropdownContent(
    savedMonitorId: String?,
    androidDeviceId: String,
    showSidebarMenu: MutableState<Boolean>,
    pendingSettingsIntent: MutableState<Intent?>,
    showExitDialog: MutableState<Boolean>,
    showRebootDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            "ID Monitor:",
            color = Color.Gray,
            style = MaterialTheme.typography.caption,
        )
        // A null savedMonitorId shows the "No configurado" placeholder, so the bold line is never
        // left empty.
        Text(
            savedMonitorId ?: "No configurado",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.body1,
        )
    }
    Divider()
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("SN:", color = Color.Gray, style = MaterialTheme.typography.caption)
        Text(
            androidDeviceId,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.body1,
        )
    }
    Divider()
    DropdownMenuItem(
        onClick = remember {
            {
                // The order is: hide the menu, store the intent, then raise the exit dialog.
                // Settings is not launched here. The intent stays in pendingSettingsIntent for
                // whatever handles the confirmation.
                setShowSidebarMenu(
                    showSidebarMenu, value = false
                )
                val settingsIntent = Intent(Settings.ACTION_SETTINGS)
                // FLAG_ACTIVITY_NEW_TASK lets the stored intent be started from a non-Activity
                // context, and it opens Settings in its own task.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPendingSettingsIntent(
                    pendingSettingsIntent, settingsIntent
                )
                setShowExitDialog(
                    showExitDialog, value = true
                )
            }
        },
        content = ComposableSingletonsMainScreen.exitToSettingsLabel,
    )
    Divider()
    DropdownMenuItem(
        onClick = remember {
            {
                // The reboot item only closes the menu and sets the reboot dialog flag. Any reboot
                // work depends on whoever observes showRebootDialog.
                setShowSidebarMenu(
                    showSidebarMenu, value = false
                )
                setShowRebootDialog(
                    showRebootDialog, value = true
                )
            }
        },
        content = ComposableSingletonsMainScreen.rebootDeviceLabel,
    )
}

// Componente del menú desplegable del botón de usuario.
internal class MainScreenDropdownContent(
    private val savedMonitorId: String?,
    private val androidDeviceId: String,
    private val showUserMenu: MutableState<Boolean>,
    private val pendingSettingsIntent: MutableState<Intent?>,
    private val showExitDialog: MutableState<Boolean>,
    private val showAdminPanel: MutableState<Boolean>,
    private val showRebootDialog: MutableState<Boolean>
) {

    /**
     * Draws the same blocks as the extension function, but closes the menu through showUserMenu
     * and writes each .value directly. It also adds an admin panel item and has no divider before
     * the reboot item.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("ID Monitor:", color = Color.Gray, style = MaterialTheme.typography.caption)
            Text(
                savedMonitorId ?: "No configurado",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.body1
            )
        }
        Divider()
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("SN:", color = Color.Gray, style = MaterialTheme.typography.caption)
            Text(
                androidDeviceId,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.body1
            )
        }
        Divider()
        DropdownMenuItem(
            onClick = {
                showUserMenu.value = false
                // Se guarda el intent de Ajustes y se pide confirmación antes de salir.
                val settingsIntent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                pendingSettingsIntent.value = settingsIntent
                showExitDialog.value = true
            }
        ) {
            Text("Salir a Configurar", color = Color(0xFFFF9800), fontWeight = FontWeight.Bold)
        }
        Divider()
        // Unlike the settings and reboot items, this one opens showAdminPanel straight away, with
        // no confirmation dialog in between.
        DropdownMenuItem(onClick = {
            showUserMenu.value = false
            showAdminPanel.value = true
        }) {
            Text("\uD83D\uDD27 Panel Admin", color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold)
        }
        DropdownMenuItem(onClick = {
            showUserMenu.value = false
            showRebootDialog.value = true
        }) {
            Text("\u26A0\uFE0F Reiniciar Dispositivo", color = Color(0xFFFF5722), fontWeight = FontWeight.Bold)
        }
    }
}
