/*
 * Draws the content of a connect button: a small white spinner while loading, otherwise white text
 * whose wording depends on the Android version.
 */
package com.elrevik.app.ui.components.dialogs

import android.os.Build
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ConnectButtonLabel(
    isLoading: Boolean
) {
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // On API 29 (Q) and above the label reads "Configurar", below it "Conectar", so a device
        // on API 28 shows "Conectar".
        Text(
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                "Configurar" else "Conectar",
            color = Color.White
        )
    }
}

private class ConnectButtonLabel(
  private val isConnecting: MutableState<Boolean>,
) {
  @Composable
  fun RowScope.ConnectButtonLabel() {
    // Reading isConnecting.value during composition makes this label recompose whenever that state
    // is written.
    if (isConnecting.value) {
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = Color.White,
        strokeWidth = 2.dp,
      )
    } else {
      Text(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "Configurar" else "Conectar",
        color = Color.White,
      )
    }
  }
}
