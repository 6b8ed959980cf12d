/*
 * Two composable dialogs that hold editable configuration state and hand it to separate content
 * composables for rendering. AccountConfigDialog reads three MQTT settings from the "elea_prefs"
 * shared preferences once, keeps them as Compose state, and passes each value with its setter to
 * AccountConfigDialogContent, along with the preferences handle. NetworkConfigDialog creates
 * remembered holders for connection type, chosen SSID, password, loading, error and scan results.
 * It passes the holders themselves, not their values, so NetworkConfigDialogContent can both read
 * and change them.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elrevik.app.models.ConnectionType
import com.elrevik.app.network.WifiNetwork
import com.elrevik.app.network.WifiScanner

@Composable
fun AccountConfigDialog(
    onDismiss: () -> Unit,
    context: Context
) {
    // remember keeps one SharedPreferences handle across recompositions; the context comes from
    // the caller rather than from LocalContext.
    val prefs = remember {
        context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    }

    // The stored value is read only on first composition; edits after that live in this state, and
    // the elvis turns a null result into an empty string.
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
    // The password has an empty-string default, so a missing key yields an empty field.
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
            // Each field is passed as a value and setter pair, so typing recomposes this dialog
            // with the new text held here.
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
    // The context here comes from the composition, unlike AccountConfigDialog, which receives it
    // as a parameter.
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // Estados de red
    val connectionType = remember { mutableStateOf<ConnectionType?>(null) }

    // Estados WiFi
    val selectedSsid = remember { mutableStateOf("") }
    val wifiPassword = remember { mutableStateOf("") }

    // The loading and error holders start cleared, with no error, on each new composition of the
    // dialog.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Estados para escaneo
    val scannedNetworks = remember { mutableStateOf<List<WifiNetwork>>(emptyList()) }
    val isScanning = remember { mutableStateOf(false) }
    // Scanning progress and list visibility are separate flags, so the list can stay visible after
    // a scan ends.
    val showNetworkList = remember { mutableStateOf(false) }

    // Scanner
    val scanner = remember { WifiScanner(context) }

    Dialog(onDismissRequest = onDismiss) {
        // The height is capped at 85% of the available space, unlike the account card, which sizes
        // to its content.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            // The content reads and writes the holders above; calling the instance renders it.
            NetworkConfigDialogContent(
                onDismiss = onDismiss,
                scanner = scanner,
                scope = scope,
                connectivityManager = connectivityManager,
                onConnected = onConnected,
                errorMessage = errorMessage,
                connectionType = connectionType,
                isScanning = isScanning,
                networks = scannedNetworks,
                showNetworkList = showNetworkList,
                ssid = selectedSsid,
                password = wifiPassword,
                isLoading = isLoading,
                context = context
            )()
        }
    }
}
