package com.elrevik.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.elrevik.app.R

// Read and write helpers for the screen's state delegates, and the SideButton composable.

// Property delegate access helpers for state variables
private fun getPrefsVersion(prefsVersion: MutableState<Int>): Int = prefsVersion.value
/**
 * Each setter writes MutableState.value, which schedules recomposition of every composable that
 * read that state through the matching getter.
 */
private fun setPrefsVersion(prefsVersion: MutableState<Int>, value: Int) { prefsVersion.value = value }
private fun getShowMonitorIdSetup(showMonitorIdSetup: MutableState<Boolean>): Boolean = showMonitorIdSetup.value
private fun setShowMonitorIdSetup(showMonitorIdSetup: MutableState<Boolean>, value: Boolean) { showMonitorIdSetup.value = value }
private fun getMonitorIdInput(monitorIdInput: MutableState<String>): String = monitorIdInput.value
private fun setMonitorIdInput(monitorIdInput: MutableState<String>, value: String) { monitorIdInput.value = value }
private fun getIsConnectedToInternet(isConnectedToInternet: MutableState<Boolean>): Boolean = isConnectedToInternet.value
private fun setIsConnectedToInternet(isConnectedToInternet: MutableState<Boolean>, value: Boolean) { isConnectedToInternet.value = value }
private fun getShowNetworkConfig(showNetworkConfig: MutableState<Boolean>): Boolean = showNetworkConfig.value
fun setShowNetworkConfig(showNetworkConfig: MutableState<Boolean>, value: Boolean) { showNetworkConfig.value = value }
private fun getConnected(connected: MutableState<Boolean>): Boolean = connected.value
private fun getShowAccountConfig(showAccountConfig: MutableState<Boolean>): Boolean = showAccountConfig.value
private fun setShowAccountConfig(showAccountConfig: MutableState<Boolean>, value: Boolean) { showAccountConfig.value = value }
private fun getShowAdminPanel(showAdminPanel: MutableState<Boolean>): Boolean = showAdminPanel.value
fun setShowAdminPanel(showAdminPanel: MutableState<Boolean>, value: Boolean) { showAdminPanel.value = value }
private fun getShowExitDialog(showExitDialog: MutableState<Boolean>): Boolean = showExitDialog.value
fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) { showExitDialog.value = value }
private fun getShowRebootDialog(showRebootDialog: MutableState<Boolean>): Boolean = showRebootDialog.value
fun setShowRebootDialog(showRebootDialog: MutableState<Boolean>, value: Boolean) { showRebootDialog.value = value }
private fun getIsMuted(isMuted: MutableState<Boolean>): Boolean = isMuted.value
private fun setIsMuted(isMuted: MutableState<Boolean>, value: Boolean) { isMuted.value = value }
fun getShowUserMenu(showUserMenu: MutableState<Boolean>): Boolean = showUserMenu.value
fun setShowUserMenu(showUserMenu: MutableState<Boolean>, value: Boolean) { showUserMenu.value = value }
fun getShowSidebarMenu(showSidebarMenu: MutableState<Boolean>): Boolean = showSidebarMenu.value
fun setShowSidebarMenu(showSidebarMenu: MutableState<Boolean>, value: Boolean) { showSidebarMenu.value = value }
/**
 * Returns null when no intent has been set or after it was cleared.
 */
private fun getPendingSettingsIntent(pendingSettingsIntent: MutableState<Intent?>): Intent? = pendingSettingsIntent.value
/**
 * Passing null clears the pending intent.
 */
fun setPendingSettingsIntent(pendingSettingsIntent: MutableState<Intent?>, intent: Intent?) { pendingSettingsIntent.value = intent }
private fun getShowHistory(showHistory: MutableState<Boolean>): Boolean = showHistory.value
private fun setShowHistory(showHistory: MutableState<Boolean>, value: Boolean) { showHistory.value = value }

/**
 * A full-width tile with a centered icon above a label. The default background is read from a
 * color resource during composition.
 */
@Composable
fun SideButton(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    iconColor: Color = Color.Black,
    textColor: Color = Color.Black,
    backgroundColor: Color = colorResource(id = R.color.background_gray)
) {
    // With a fixed 90.dp height and 8.dp padding top and bottom, 74.dp remain. The 32.dp icon
    // leaves 42.dp for the label.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(90.dp),
        shape = RoundedCornerShape(12.dp),
        color = backgroundColor
    ) {
        // The Button fills the Surface and has a transparent background, so the Surface's
        // backgroundColor shows through and the whole 90.dp tile is clickable. Its 12.dp corners
        // match the Surface so the press ripple stays inside the same outline.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            elevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp,
                hoveredElevation = 0.dp
            ),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The label doubles as the content description, so accessibility services announce
                // the button by its text.
                Icon(
                    imageVector = icon,
                    contentDescription = text,
                    tint = iconColor,
                    modifier = Modifier.size(32.dp)
                )
                Text(
                    text = text,
                    color = textColor
                )
            }
        }
    }
}
