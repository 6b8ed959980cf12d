package com.elrevik.app.ui.screens

import android.content.Intent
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
        // A null monitor ID shows the placeholder text instead of an empty line.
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
                // Hide the menu so only the dialog stays on screen.
                setSidebarMenuShown(
                    showSidebarMenu, value = false
                )
                val settingsIntent = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                // Settings opens in a task of its own rather than on top of this app's stack.
                settingsIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                // Nothing is launched here: the intent is only kept as pending, and the exit
                // dialog is opened instead.
                setPendingSettingsIntent(
                    pendingSettingsIntent, settingsIntent
                )
                setShowExitDialog(
                    showExitDialog, value = true
                )
            }
        },
        content = ComposableSingletonsMainScreen.lambda2,
    )
    Divider()
    DropdownMenuItem(
        onClick = remember {
            {
                setSidebarMenuShown(
                    showSidebarMenu, value = false
                )
                // The reboot itself is not started here; only the reboot dialog is opened.
                setShowRebootDialog(
                    showRebootDialog, value = true
                )
            }
        },
        content = ComposableSingletonsMainScreen.lambda3,
    )
}
