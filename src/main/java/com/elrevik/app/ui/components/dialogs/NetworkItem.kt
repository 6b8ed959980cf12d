/*
 * Draws one Wi-Fi network as a horizontal row: a round signal badge, then the name with security
 * and signal text beneath it, then a lock icon for secure networks. The badge background and the
 * signal text use the same three-band colour scale based on signalStrength, so both `when` blocks
 * must change together. The row reads only the WifiNetwork passed in and keeps no state of its
 * own.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NetworkWifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elrevik.app.network.WifiNetwork

/**
 * Componente para mostrar una red individual en la lista.
 *
 * @param network Información de la red
 */
@Composable
fun NetworkItem(network: WifiNetwork) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icono de señal
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    when {
                        // Bands are checked from the top down: 75 gives green, 50 gives orange,
                        // and 39 or any negative value falls through to red.
                        network.signalStrength >= 60 -> Color(0xFF4CAF50)
                        network.signalStrength >= 40 -> Color(0xFFFFA726)
                        else -> Color(0xFFDC3545)
                    },
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon is tinted white so it stands out on any of the three badge colours.
            Icon(
                imageVector = Icons.Default.NetworkWifi,
                contentDescription = "Señal",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
        
        // This gap is fixed, while the Column after it has weight 1f, so it takes all the width
        // left by the badge and the lock icon and pushes the lock to the right edge.
        Spacer(Modifier.width(12.dp))
        
        // Información de la red
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The ssid has no maxLines or overflow setting, so a long name wraps and makes the row
            // taller.
            Text(
                text = network.ssid,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.body1
            )
            
            Row(
                verticalAlignment = Alignment.Top
            ) {
                // Security and signal labels sit side by side in one line as captions.
                Text(
                    text = network.getSecurityType(),
                    color = Color.Gray,
                    style = MaterialTheme.typography.caption
                )
                
                Spacer(Modifier.width(8.dp))
                
                Text(
                    text = network.getSignalDescription(),
                    color = when {
                        // These thresholds repeat the badge colours above, so the text always
                        // matches the badge.
                        network.signalStrength >= 60 -> Color(0xFF4CAF50)
                        network.signalStrength >= 40 -> Color(0xFFFFA726)
                        else -> Color(0xFFDC3545)
                    },
                    style = MaterialTheme.typography.caption
                )
            }
        }
        
        // Icono de seguridad (si corresponde)
        if (network.isSecure) {
            // The lock appears only for secure networks; without it, the weighted info column
            // still fills the rest of the row.
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Segura",
                modifier = Modifier.size(20.dp),
                tint = Color.Gray
            )
        }
    }
}
