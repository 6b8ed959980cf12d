/*
 * Draws a scan button's content as an indicator, an 8 dp gap and white text, using a spinner with
 * "Escaneando..." while scanning and a refresh icon with "Escanear Redes WiFi" otherwise.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ScanButtonLabel(
    isScanning: Boolean
) {
    // Each branch emits three sibling nodes with no container of its own, so the caller's layout
    // arranges them; in a Row they sit side by side.
    if (isScanning) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Escaneando...", color = Color.White)
    } else {
        // contentDescription gives screen readers a label for this icon, while the spinner branch
        // has none.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Escanear",
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Escanear Redes WiFi", color = Color.White)
    }
}
