package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elrevik.app.models.ConnectionType
import com.elrevik.app.network.WifiNetwork
import com.elrevik.app.network.WifiScanner
import kotlinx.coroutines.launch

@Composable
fun AccountConfigDialog(
    onDismiss: () -> Unit,
    context: Context
) {
    // Remembered so preferences are looked up once, not on every recomposition.
    val prefs = remember {
        context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    }

    // Initial values come from preferences only once; later edits live in this state, and the
    // content gets prefs to store them. A null from getString becomes an empty string.
    var mqttHost by remember {
        mutableStateOf(
            prefs.getString(
                "mqtt_host",
                "mqtt.broker.example"
            ) ?: ""
        )
    }
    var mqttUser by remember {
        mutableStateOf(
            prefs.getString(
                "mqtt_user",
                "deviceUser"
            ) ?: ""
        )
    }
    var mqttPass by remember {
        mutableStateOf(
            prefs.getString(
                "mqtt_pass",
                ""
            ) ?: ""
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            // The fields are hoisted here so the content only renders them and reports changes.
            AccountConfigDialogContent(
                mqttHost = mqttHost,
                onMqttHostChange = { mqttHost = it },
                mqttUser = mqttUser,
                onMqttUserChange = { mqttUser = it },
                mqttPass = mqttPass,
                onMqttPassChange = { mqttPass = it },
                onDismiss = onDismiss,
                prefs = prefs,
                context = context
            )
        }
    }
}

@Composable
fun NetworkConfigDialog(
    onDismiss: () -> Unit,
    onConnected: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up once and reused across recompositions.
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // Estados de red
    var connectionType: ConnectionType? by remember { mutableStateOf<ConnectionType?>(null) }

    // Estados WiFi
    var selectedSsid by remember { mutableStateOf("") }
    var wifiPassword by remember { mutableStateOf("") }

    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Estados para escaneo
    var scannedNetworks by remember { mutableStateOf<List<WifiNetwork>>(emptyList()) }
    var isScanning by remember { mutableStateOf(false) }
    var showNetworkList by remember { mutableStateOf(false) }

    // Scanner
    val scanner = remember { WifiScanner(context) }

    // Ignores taps while a scan is running, so only one collector updates the list at a time.
    fun performScan() {
        if (isScanning) return

        // Verificar si puede escanear
        if (!scanner.canScan()) {
            // The scanner throttles scans; this surfaces its remaining wait instead of starting
            // one.
            val seconds = scanner.getSecondsUntilNextScan()
            errorMessage = "Espere $seconds segundos antes de escanear nuevamente"
            return
        }

        isScanning = true
        // Clears any earlier message so a stale error is not shown beside new results.
        errorMessage = null

        // The scope is tied to this dialog's composition, so leaving the dialog cancels the
        // collection.
        scope.launch {
            scanner.scanNetworks().collect { networks ->
                scannedNetworks = networks
                // Every emission replaces the list and ends the scanning state, and the list opens
                // even when it is empty.
                isScanning = false
                showNetworkList = true
                if (networks.isEmpty()) {
                    errorMessage = "No se encontraron redes WiFi"
                }
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            NetworkConfigDialogContent(
                onDismiss = onDismiss,
                scanner = scanner,
                scope = scope,
                connectivityManager = connectivityManager,
                onConnected = onConnected,
                errorMessage = errorMessage,
                onErrorMessageChange = { errorMessage = it },
                connectionType = connectionType,
                onConnectionTypeChange = { connectionType = it },
                isScanning = isScanning,
                scannedNetworks = scannedNetworks,
                showNetworkList = showNetworkList,
                onShowNetworkListChange = { showNetworkList = it },
                onScan = { performScan() },
                selectedSsid = selectedSsid,
                onSelectedSsidChange = { selectedSsid = it },
                wifiPassword = wifiPassword,
                onWifiPasswordChange = { wifiPassword = it },
                isLoading = isLoading,
                onLoadingChange = { isLoading = it },
                context = context
            )
        }
    }
}
