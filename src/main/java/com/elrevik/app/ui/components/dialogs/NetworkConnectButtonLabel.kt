/*
 * Shows the connect button's content: a 20dp white spinner while isLoading is true, otherwise
 * white text reading "Configurar" on Android 10 (API 29) and later or "Conectar" on older
 * versions.
 */
package com.elrevik.app.ui.components.dialogs

import android.os.Build

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun NetworkConnectButtonLabel(isLoading: MutableState<Boolean>) {
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Configurar" else "Conectar", color = Color.White)
    }
}
