/*
 * Renders a Compose dialog body that takes the user from choosing WiFi or Ethernet to a network
 * connection. All state lives in MutableState holders passed in by the caller, and clicks write to
 * those holders, which recomposes the branch picked by connectionType. For WiFi, scans go through
 * performScan with a NetworkScanCollector, the network list is drawn by NetworkListContent, and
 * connecting goes through connectToSsid. That method either opens the system WiFi settings or
 * launches connectToWifi on the given scope. The Ethernet branch runs waitForEthernet as a
 * LaunchedEffect, and errorMessage serves as both the error banner and, on newer Android versions,
 * an instruction message.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.elrevik.app.models.ConnectionType
import com.elrevik.app.network.WifiNetwork
import com.elrevik.app.network.WifiScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenido del diálogo de configuración de red (WiFi o Ethernet).
 */
internal class NetworkConfigDialogContent(
    private val onDismiss: () -> Unit,
    private val scanner: WifiScanner,
    private val scope: CoroutineScope,
    private val connectivityManager: ConnectivityManager,
    private val onConnected: () -> Unit,
    private val errorMessage: MutableState<String?>,
    private val connectionType: MutableState<ConnectionType?>,
    private val isScanning: MutableState<Boolean>,
    private val networks: MutableState<List<WifiNetwork>>,
    private val showNetworkList: MutableState<Boolean>,
    private val ssid: MutableState<String>,
    private val password: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
) {
    /**
     * The operator lets an instance be called like a composable function, as content(). It reads
     * most of the holders, so a change to any of them recomposes the dialog, and values survive
     * only as long as the caller keeps passing the same holder instances.
     */
    @Composable
    operator fun invoke() {
        // The column fills the dialog, and the Spacer weights in the branches below share out its
        // leftover height, which pushes buttons toward the middle or the bottom.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Configurar Internet",
                style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold),
                color = Color(0xFF0097A7),
            )

            // The card appears whenever errorMessage is non-null, and it also carries the
            // non-error settings instruction that connectToSsid sets on API 29 and above.
            errorMessage.value?.let { error ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    backgroundColor = Color(0xFFFFEBEE),
                    shape = RoundedCornerShape(8.dp),
                ) { Text(error) }
            }

            // Null shows the type picker, WIFI shows the scan or manual form, and ETHERNET shows
            // the waiting screen. Each screen is entered or left only by writing connectionType.
            when (connectionType.value) {
                null -> {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Seleccione el tipo de conexión:",
                        style = MaterialTheme.typography.body1,
                        color = Color.Gray,
                    )
                    // This spacer and the one before Cancel both have weight 1f, so they split the
                    // free height equally and keep the two type buttons vertically centred.
                    Spacer(modifier = Modifier.weight(1f))

                    // With no keys, remember keeps one lambda instance across recompositions, so
                    // the Button gets the same onClick each time.
                    val selectWifi = remember {
                        { connectionType.value = ConnectionType.WIFI }
                    }
                    Button(
                        onClick = selectWifi,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF0097A7)),
                    ) { ButtonLabelWifi() }

                    val selectEthernet = remember {
                        { connectionType.value = ConnectionType.ETHERNET }
                    }
                    Button(
                        onClick = selectEthernet,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF4CAF50)),
                    ) { ButtonLabelEthernet() }

                    Spacer(modifier = Modifier.weight(1f))
                    // Cancel only calls onDismiss and resets none of the holders.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E)),
                    ) { ButtonLabelCancel() }
                }

                // Inside WiFi, showNetworkList picks the mode. When it is true, the scan list and
                // the selected-network section show; when false, the manual SSID and password form
                // shows.
                ConnectionType.WIFI -> {
                    Text(
                        "Configurar WiFi",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.h6,
                    )

                    // The button stays disabled while a scan is running, so it cannot start
                    // performScan a second time on top of the first. A throttled scan is left to
                    // performScan, which says how long to wait.
                    val canScan = !isScanning.value
                    // Each click builds a new NetworkScanCollector over the same networks,
                    // isScanning, showNetworkList and errorMessage holders and passes it to
                    // performScan.
                    Button(
                        onClick = {
                            performScan(scanner, scope, isScanning, errorMessage, networks, NetworkScanCollector(networks, isScanning, showNetworkList, errorMessage))
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF4CAF50)),
                        enabled = canScan,
                    ) { ButtonLabelScan() }

                    // In list mode with no networks held, neither this card nor the manual form is
                    // drawn. For example, with showNetworkList true, networks empty and ssid "",
                    // only the titles and the scan button remain.
                    if (showNetworkList.value && networks.value.isNotEmpty()) {
                        Text(
                            "Redes disponibles:",
                            style = MaterialTheme.typography.caption,
                            color = Color.Gray,
                        )
                        // Weight 1f lets the card take the remaining column height, leaving room
                        // for the selected-network section below it.
                        Card(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            backgroundColor = Color(0xFFF5F5F5),
                            elevation = 2.dp,
                        ) {
                            // NetworkListContent receives the ssid, showNetworkList and password
                            // holders, so any change it makes to them drives the sections around
                            // it.
                            NetworkListContent(networks, ssid, showNetworkList, password)
                        }
                    } else if (!showNetworkList.value) {
                        // Manual mode is reached only when showNetworkList is false, whatever
                        // networks holds.
                        Spacer(modifier = Modifier.height(8.dp))
                        // Both fields are disabled while isLoading is true, which happens only
                        // during the background connect below API 29.
                        OutlinedTextField(
                            value = ssid.value,
                            onValueChange = { newValue -> ssid.value = newValue },
                            label = { SsidLabel() },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            enabled = !isLoading.value,
                            singleLine = true,
                        )
                        // The password is masked for display only, and unlike the SSID field it is
                        // not limited to one line.
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = { newValue -> password.value = newValue },
                            label = { PasswordLabel() },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            enabled = !isLoading.value,
                            visualTransformation = PasswordVisualTransformation(),
                        )

                        Spacer(modifier = Modifier.weight(1f))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Back returns to the type picker and clears ssid, password and the
                            // banner. It leaves networks and showNetworkList as they are, so WiFi
                            // reopens in the same mode.
                            Button(
                                onClick = {
                                    connectionType.value = null
                                    ssid.value = ""
                                    password.value = ""
                                    errorMessage.value = null
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E)),
                            ) { ButtonLabelBackShort() }

                            // A whitespace-only SSID such as "  " counts as blank, so the button
                            // stays disabled, and the click handler sets a prompt instead of
                            // connecting.
                            Button(
                                onClick = {
                                    if (ssid.value.isBlank()) {
                                        errorMessage.value = "Por favor ingrese el nombre de la red"
                                    } else {
                                        connectToSsid()
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF0097A7)),
                                enabled = ssid.value.isNotBlank() && !isLoading.value,
                            ) { ButtonLabelConnect() }
                        }
                    }

                    // This check is separate from the list block above, so with showNetworkList
                    // true, three networks and ssid "Casa", both the list card and this section
                    // are shown.
                    if (showNetworkList.value && ssid.value.isNotEmpty()) {
                        Divider(modifier = Modifier.padding(vertical = 8.dp))
                        Text(
                            "Red seleccionada: " + ssid.value,
                            color = Color(0xFF0097A7),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.body2,
                        )
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = { newValue -> password.value = newValue },
                            label = { PasswordLabel() },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            enabled = !isLoading.value,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Clearing ssid hides this section again, because it only renders with
                            // a non-empty ssid. Setting showNetworkList to true keeps the list
                            // mode.
                            Button(
                                onClick = {
                                    ssid.value = ""
                                    password.value = ""
                                    showNetworkList.value = true
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E)),
                            ) { ButtonLabelBackToList() }

                            // Only isLoading gates this button, because the section itself appears
                            // only when ssid is non-empty.
                            Button(
                                onClick = { connectToSsid() },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF4CAF50)),
                                enabled = !isLoading.value,
                            ) { ButtonLabelConnect() }
                        }
                    }
                }

                // The Ethernet screen takes no input: it shows a progress bar while
                // waitForEthernet watches for a wired connection.
                ConnectionType.ETHERNET -> {
                    Text(
                        "Ethernet (Conexión Cableada)",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.h6,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        "Conecte el cable Ethernet al dispositivo.",
                        style = MaterialTheme.typography.body2,
                        color = Color.Gray,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "La conexión se configurará automáticamente...",
                        style = MaterialTheme.typography.caption,
                        color = Color(0xFF666666),
                        textAlign = TextAlign.Center,
                    )
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFF4CAF50),
                    )
                    // The key is ETHERNET whenever this branch is composed, so other state changes
                    // do not restart the effect. It starts once each time the branch is entered.
                    LaunchedEffect(connectionType.value) {
                        waitForEthernet(connectionType, connectivityManager, onConnected, errorMessage)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // Setting the type to null removes this branch, which cancels the running
                    // waitForEthernet effect.
                    Button(
                        onClick = {
                            connectionType.value = null
                            errorMessage.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF9E9E9E)),
                    ) { ButtonLabelBackLong() }
                }
            }
        }
    }

    /**
     * Desde Android 10 (API 29) abre los ajustes de WiFi; en versiones anteriores
     * conecta a la red en segundo plano.
     */
    private fun connectToSsid() {
        // On API 29 and above, the app only hands off to the system settings screen. The typed
        // password is not used, isLoading stays false, and the instruction is shown through
        // errorMessage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // startActivity throws if no activity handles the intent, or if context is not an
                // Activity and the intent lacks the new-task flag. Either case ends in the catch
                // below.
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                context.startActivity(intent)
                // The SSID is joined into the text, so ssid "Casa" gives "Configure la red 'Casa'
                // en Ajustes y vuelva a la app".
                errorMessage.value = "Configure la red '" + ssid.value + "' en Ajustes y vuelva a la app"
            } catch (e: Exception) {
                errorMessage.value = "No se pudo abrir configuración"
            }
        } else {
            // Setting isLoading first disables the text fields and connect buttons before the
            // coroutine starts. The holder is passed on so connectToWifi can clear it.
            isLoading.value = true
            // Clearing the banner before launching means an earlier error does not stay on screen
            // while the attempt runs.
            errorMessage.value = null
            scope.launch {
                connectToWifi(context, connectivityManager, onConnected, ssid, password, errorMessage, isLoading)
            }
        }
    }

    /**
     * These helpers draw the button labels in white so they stay readable on the coloured buttons.
     */
    @Composable private fun ButtonLabelWifi() { Text("WiFi", color = Color.White) }
    @Composable private fun ButtonLabelEthernet() { Text("Ethernet", color = Color.White) }
    @Composable private fun ButtonLabelCancel() { Text("Cancelar", color = Color.White) }
    /**
     * The scan label gets the current isScanning value and is recomposed when a scan starts or
     * ends.
     */
    @Composable private fun ButtonLabelScan() { ScanButtonLabel(isScanning.value) }
    @Composable private fun SsidLabel() { Text("Nombre de la red (SSID)") }
    @Composable private fun PasswordLabel() { Text("Contraseña") }
    @Composable private fun ButtonLabelBackShort() { Text("Atrás", color = Color.White) }
    @Composable private fun ButtonLabelBackToList() { Text("Volver a la lista", color = Color.White) }
    /**
     * The connect label gets the current isLoading value, so both connect buttons show the same
     * loading state.
     */
    @Composable private fun ButtonLabelConnect() { ConnectButtonLabel(isLoading.value) }
    @Composable private fun ButtonLabelBackLong() { Text("Volver a tipo de conexión", color = Color.White) }
}
