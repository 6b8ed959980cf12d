/*
 * Draws the inside of a scan button within a Row: a small progress spinner while the shared
 * scanning flag is true, otherwise a refresh icon, followed in both cases by a gap and the same
 * label.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class ScanButtonContent(
  private val isScanning: MutableState<Boolean>,
) {
  @Composable
  fun RowScope.ScanButtonContent() {
    // Reading the state's value inside the composable makes this content recompose whenever the
    // owner flips the flag, swapping spinner and icon.
    if (isScanning.value) {
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = Color.White,
        strokeWidth = 2.dp,
      )
    } else {
      Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Escanear",
        tint = Color.White,
      )
    }
    // The gap and label sit outside the branch, so they show in both states.
    Spacer(modifier = Modifier.width(4.dp))
    Text("Escanear", color = Color.White)
  }
}
