/*
 * Renders the scanned networks as a scrolling list of cards. Each card shows the SSID, a signal
 * percentage colored by strength and, for secured networks only, the security type. Tapping a card
 * writes its SSID into the shared ssid state, hides the list through showNetworkList and clears
 * the password. Because these are the caller's MutableState holders, the surrounding dialog sees
 * the selection directly. The card whose SSID equals the current ssid value is drawn with a
 * light-blue background.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elrevik.app.network.WifiNetwork

@Composable
internal fun NetworkListContent(
    networks: MutableState<List<WifiNetwork>>,
    ssid: MutableState<String>,
    showNetworkList: MutableState<Boolean>,
    password: MutableState<String>
) {
    LazyColumn(modifier = Modifier.padding(8.dp)) {
        // Reading networks.value here makes the list recompose whenever a new scan result is
        // assigned. The click lambda below is remembered per network item, so it is rebuilt only
        // when that item changes.
        items(items = networks.value) { network ->
            val onNetworkSelected = remember(network) {
                {
                    ssid.value = network.ssid
                    showNetworkList.value = false
                    // Clearing the password stops a value typed for an earlier network from being
                    // submitted with the newly chosen one.
                    password.value = ""
                }
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clickable(onClick = onNetworkSelected),
                shape = RoundedCornerShape(8.dp),
                color = if (ssid.value == network.ssid) {
                    // The highlight compares by SSID, so several entries sharing the selected SSID
                    // would all be highlighted.
                    Color(0xFFE3F2FD)
                } else {
                    Color.White
                },
                elevation = 1.dp
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = "📶 ${network.ssid}",
                        style = MaterialTheme.typography.body1
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = "Señal: ${network.signalStrength}%",
                            style = MaterialTheme.typography.caption,
                            color = when {
                                // The thresholds are strict: 71 shows green, 70 and 41 show
                                // orange, and 40 or below shows red.
                                network.signalStrength > 70 -> Color(0xFF4CAF50)
                                network.signalStrength > 40 -> Color(0xFFFF9800)
                                else -> Color(0xFFF44336)
                            }
                        )
                        // Open networks show no lock label.
                        if (network.isSecure) {
                            Text(
                                text = "🔒 ${network.getSecurityType()}",
                                style = MaterialTheme.typography.caption,
                                color = Color.Gray
                            )
                        }
                    }
                }
            }
        }
    }
}
