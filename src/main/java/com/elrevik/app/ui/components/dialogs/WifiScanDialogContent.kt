/*
 * Renders the body of a Wi-Fi picker dialog in Compose. All of its state lives in MutableState
 * holders passed in by the caller, so any change made here or by the scan and connect helpers
 * triggers recomposition. The screen switches between a list of scanned networks and a connection
 * form. The form replaces the list once an entry is tapped or manual entry is switched on, and
 * CANCELAR switches back. Scanning goes through performScan, and connecting goes through
 * connectToNetwork; both receive the shared scope and state holders. On Android 10 and later, the
 * connect button opens the system Wi-Fi settings instead, and a settings shortcut appears at the
 * bottom.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Button
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elrevik.app.network.WifiNetwork
import com.elrevik.app.network.WifiScanner
import kotlinx.coroutines.CoroutineScope

/**
 * The function only reads and writes the holders it is given, so values last only as long as the
 * caller keeps them. onDismiss is wired only to the close icon, and onConnected is only forwarded
 * to connectToNetwork.
 */
@Composable
internal fun WifiScanDialogContent(
    context: Context,
    connectivityManager: ConnectivityManager,
    scanner: WifiScanner,
    networks: MutableState<List<WifiNetwork>>,
    isScanning: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    selectedNetwork: MutableState<WifiNetwork?>,
    password: MutableState<String>,
    isConnecting: MutableState<Boolean>,
    showManualEntry: MutableState<Boolean>,
    manualSsid: MutableState<String>,
    scope: CoroutineScope,
    onConnected: () -> Unit,
    onDismiss: () -> Unit
) {
    // The column fills the dialog because the list or form section below uses weight(1f). That
    // section takes whatever height is left after the header, the action row and the bottom
    // settings link.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Redes WiFi",
                color = Color(0xFF0097A7),
                style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold)
            )
            // Closing does not reset any holder, so a caller that keeps the same holders shows the
            // previous selection, password and message again.
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Cerrar",
                    tint = Color.Gray
                )
            }
        }

        // The error line below appears only while errorMessage is non-null. Nothing in this
        // function sets it back to null; the settings paths also use it for an informational
        // message.
        Spacer(modifier = Modifier.height(8.dp))

        // Error
        errorMessage.value?.let { error ->
            Text(
                text = error,
                color = Color(0xFFDC3545),
                style = MaterialTheme.typography.body2,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }

        // Botones de acción
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The button is disabled while isScanning is true or when scanner.canScan() returns
            // false. canScan() is called during composition, so the enabled flag reflects its
            // answer as of the last recomposition.
            Button(
                onClick = {
                    performScan(scanner, scope, isScanning, errorMessage, networks)
                },
                modifier = Modifier.weight(1f),
                enabled = !isScanning.value && scanner.canScan(),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF0097A7))
            ) {
                Text(
                    if (isScanning.value) "Buscando..." else "ESCANEAR RED",
                    color = Color.White
                )
            }

            // Toggling manual mode on hides the list even when nothing is selected. Toggling it
            // off with no selection brings the list back; with a selection, the form stays and
            // shows the selected network. The button is green while manual mode is on and grey
            // while it is off.
            Button(
                onClick = {
                    showManualEntry.value = !showManualEntry.value
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = if (showManualEntry.value) Color(0xFF4CAF50) else Color(0xFF757575)
                )
            ) {
                Text("INGRESO MANUAL", color = Color.White)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Input manual de SSID
        if (showManualEntry.value) {
            // Each keystroke goes straight into manualSsid. Only CANCELAR clears it, so the typed
            // text survives toggling manual mode off and on again.
            OutlinedTextField(
                value = manualSsid.value,
                onValueChange = { manualSsid.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("SSID")
                },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Lista de redes (solo si no hay red seleccionada y no está en modo manual)
        if (selectedNetwork.value == null && !showManualEntry.value) {
            // This branch runs only with no selection and manual mode off. weight(1f) lets the
            // list scroll inside the remaining height instead of pushing the bottom link
            // off-screen.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // The hint shows only when the list is empty and no scan is running. During a scan
                // with an empty list, the items call gets an empty list and nothing is drawn.
                if (networks.value.isEmpty() && !isScanning.value) {
                    item {
                        Text(
                            text = "No hay redes disponibles.\nToca 'ESCANEAR' o usa 'INGRESO MANUAL'.",
                            color = Color.Gray,
                            style = MaterialTheme.typography.body2,
                            modifier = Modifier.padding(24.dp)
                        )
                    }
                } else {
                    // Setting selectedNetwork makes the outer condition false on the next
                    // recomposition, which swaps the list for the connection form.
                    items(networks.value) { network ->
                        WifiNetworkItem(
                            network = network,
                            onClick = {
                                selectedNetwork.value = network
                            }
                        )
                    }
                }
            }
        } else {
            // Formulario de conexión
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Red seleccionada
                val ssidToConnect = if (showManualEntry.value) {
                    // Manual mode takes precedence over a selection. For example, with "Casa"
                    // selected and manual mode then switched on with an empty field, ssidToConnect
                    // is "" and CONECTAR stays disabled.
                    manualSsid.value
                } else {
                    selectedNetwork.value?.ssid ?: ""
                }

                // The card echoes the SSID that will be used, so the user sees exactly what the
                // connect button acts on.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    backgroundColor = Color(0xFFF5F5F5),
                    elevation = 0.dp
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "Red seleccionada:",
                            color = Color.Gray,
                            style = MaterialTheme.typography.caption
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = ssidToConnect,
                            color = Color.Black,
                            style = TextStyle(
                                fontWeight = FontWeight.Bold,
                                fontSize = MaterialTheme.typography.h6.fontSize
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Password
                val isSecure = (selectedNetwork.value?.isSecure == true) || showManualEntry.value
                // The password field appears for a selected network flagged isSecure, and always
                // in manual mode. For an open network picked from the list, no field is shown, but
                // password.value is still passed to connectToNetwork as it stands.
                if (isSecure) {
                    // Input is locked while isConnecting is true, so the value cannot change
                    // mid-connection.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text("Contraseña WiFi")
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        enabled = !isConnecting.value
                    )

                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Botones de acción
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // CANCELAR clears the four form holders, which satisfies the list condition
                    // again. It leaves networks, errorMessage and isScanning untouched. It is
                    // disabled during a connection.
                    Button(
                        onClick = {
                            selectedNetwork.value = null
                            password.value = ""
                            showManualEntry.value = false
                            manualSsid.value = ""
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isConnecting.value,
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF757575))
                    ) {
                        Text("CANCELAR")
                    }

                    // The button is enabled only when not connecting and the SSID is non-blank.
                    // Below Android 10 it calls connectToNetwork with the current SSID and
                    // password. From Android 10 on, the SSID and password are not used at all;
                    // only the settings screen is opened.
                    Button(
                        onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10+: Abrir Settings de WiFi
                                try {
                                    // When startActivity returns, the message is written to
                                    // errorMessage and shown in the error style as guidance for
                                    // the user.
                                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                    context.startActivity(intent)
                                    errorMessage.value = "Configure la red en Ajustes y vuelva a la app"
                                } catch (e: Exception) {
                                    // This catch handles startActivity throwing, for example
                                    // ActivityNotFoundException when no activity handles the
                                    // settings action.
                                    errorMessage.value = "No se pudo abrir configuración"
                                }
                            } else {
                                // Android 9 o inferior: Usar ConnectivityManager normal
                                connectToNetwork(
                                    scope,
                                    errorMessage,
                                    isConnecting,
                                    context,
                                    connectivityManager,
                                    onConnected,
                                    ssidToConnect,
                                    password.value
                                )
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isConnecting.value && ssidToConnect.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF4CAF50))
                    ) {
                        Text(
                            if (isConnecting.value) "Conectando..." else "CONECTAR",
                            color = Color.White
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The shortcut is shown only on Android 10 and later, with the same intent as the connect
        // button. Unlike that button, a successful launch here writes no message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextButton(
                onClick = {
                    try {
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // The same fallback text as the connect path is used when the settings
                        // activity cannot be started.
                        errorMessage.value = "No se pudo abrir configuración"
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Configurar ajustes de WiFi")
            }
        }
    }
}
