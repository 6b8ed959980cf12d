/*
 * Lays out a detail block for the chosen Wi-Fi network: a caption and the SSID in bold, then, only
 * when a network object is supplied, a row with its security type and a signal description tinted
 * by strength. The SSID comes from its own parameter, so it is shown even when no network object
 * exists.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elrevik.app.network.WifiNetwork

/**
 * Displays the selected network details.
 *
 * @property ssidToConnect SSID of the connection.
 * @property networkToConnect network selected if any to display the details.
 */
private class SelectedNetworkDetails(private val ssidToConnect: String, private val networkToConnect: WifiNetwork?) {
  /**
   * As an operator, invoke lets an instance be called like a function to emit this layout.
   */
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "Red seleccionada",
        color = Color.Gray,
        style = MaterialTheme.typography.caption,
      )
      Text(
        ssidToConnect,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.h6,
      )

      // A null network skips the spacer and the whole row, leaving just the caption and SSID.
      networkToConnect?.let { network ->
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          Text(
            text = network.getSecurityType(),
            color = Color.Gray,
            style = MaterialTheme.typography.body2,
          )
          Spacer(modifier = Modifier.width(16.dp))
          Text(
            text = network.getSignalDescription(),
            color = when {
              // Branches are tested top-down, so order matters: strength 75 takes the first color,
              // 50 fails the first test and takes the second, and 39 falls through to the third;
              // 60 and 40 are inclusive lower bounds.
              network.signalStrength >= 60 -> Color(0xFF4CAF50)
              network.signalStrength >= 40 -> Color(0xFFFFA726)
              else -> Color(0xFFDC3545)
            },
            style = MaterialTheme.typography.body2,
          )
        }
      }
    }
  }
}
