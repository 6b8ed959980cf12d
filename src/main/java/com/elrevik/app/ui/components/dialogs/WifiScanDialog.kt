/*
 * Provides a Compose dialog that scans for Wi-Fi networks and joins one, plus the card row that
 * shows a single network. WifiScanDialog keeps all dialog state in remembered MutableState holders
 * and hands them, with its coroutine scope, to performScan and the content composable, so the
 * helpers write straight into the state the UI reads. performScan collects one scanner flow into
 * that state. connectToNetwork registers a network through WifiManager, waits, checks
 * connectivity, then reports through onConnected or an error message. The row has two entry points
 * that share one composable body.
 */
package com.elrevik.app.ui.components.dialogs

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.elrevik.app.network.WifiNetwork
import com.elrevik.app.network.WifiScanner
import com.elrevik.app.utils.isInternetConnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Hosts the scan-and-connect dialog; onConnected is passed through to the connect path and
 * onDismiss closes the dialog.
 */
@Composable
fun WifiScanDialog(
    onDismiss: () -> Unit,
    onConnected: () -> Unit
) {
    val context = LocalContext.current
    // Scans and connection attempts launch in this scope, so they are cancelled when the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The system service is looked up once and reused across recompositions.
    val connectivityManager = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // These holders survive recomposition but start over from their initial values each time the
    // dialog enters composition again.
    val networks = remember { mutableStateOf<List<WifiNetwork>>(emptyList()) }
    val isScanning = remember { mutableStateOf(false) }
    val selectedNetwork = remember { mutableStateOf<WifiNetwork?>(null) }
    val password = remember { mutableStateOf("") }
    val isConnecting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val showManualEntry = remember { mutableStateOf(false) }
    val manualSsid = remember { mutableStateOf("") }

    // One scanner per dialog instance, so its scan cooldown, read through canScan, persists while
    // the dialog stays open.
    val scanner = remember { WifiScanner(context) }

    // The Unit key runs the first scan only once per entry into composition. The scan itself runs
    // in the remembered scope rather than in this effect's scope.
    LaunchedEffect(Unit) {
        performScan(
            scanner = scanner,
            scope = scope,
            isScanning = isScanning,
            errorMessage = errorMessage,
            networks = networks
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp),
            elevation = 8.dp
        ) {
            WifiScanDialogContent(
                context = context,
                onDismiss = onDismiss,
                errorMessage = errorMessage,
                scanner = scanner,
                scope = scope,
                isScanning = isScanning,
                networks = networks,
                showManualEntry = showManualEntry,
                manualSsid = manualSsid,
                selectedNetwork = selectedNetwork,
                password = password,
                isConnecting = isConnecting,
                connectivityManager = connectivityManager,
                onConnected = onConnected
            )
        }
    }
}

/**
 * Starts a scan unless one is running or the scanner's cooldown blocks it. It reports progress and
 * results through the given state holders.
 */
internal fun performScan(
    scanner: WifiScanner,
    scope: CoroutineScope,
    isScanning: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    networks: MutableState<List<WifiNetwork>>,
    collector: FlowCollector<List<WifiNetwork>>? = null
) {
    // A second call while a scan is running does nothing and leaves errorMessage unchanged.
    if (isScanning.value) return

    // A cooldown refusal only sets the message, for example "Espere 5 segundos…" when five seconds
    // remain; isScanning stays false, so a later call can retry.
    if (!scanner.canScan()) {
        val seconds = scanner.getSecondsUntilNextScan()
        errorMessage.value =
            "Espere $seconds segundos antes de escanear nuevamente"
        return
    }

    // The flag is set before the coroutine starts, so a call made in the same frame already hits
    // the guard above.
    isScanning.value = true
    errorMessage.value = null

    scope.launch {
        // A given collector (NetworkScanCollector) takes the results instead, and opens the list.
        if (collector != null) return@launch scanner.scanNetworks().collect(collector)
        // Each emitted list replaces the previous one and clears the scanning flag, so the first
        // emission ends the scanning state.
        scanner.scanNetworks().collect { list ->
            networks.value = list
            isScanning.value = false
            errorMessage.value = null
        }
    }
}

/**
 * Joins a network by SSID and password through WifiManager, but only below Android 10. Errors and
 * progress go into errorMessage and isConnecting.
 */
internal fun connectToNetwork(
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
    context: Context,
    connectivityManager: ConnectivityManager,
    onConnected: () -> Unit,
    ssid: String,
    pwd: String
) {
    // Android 10+: solo configuración manual
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        errorMessage.value =
            "Android 10+ requiere configuración manual"
        return
    }

    // Set before launching, so the UI can show progress at once.
    isConnecting.value = true
    errorMessage.value = null

    scope.launch {
        try {
            // The application context is used for the WifiManager lookup.
            val wifiManager = context.applicationContext.getSystemService(
                Context.WIFI_SERVICE
            ) as WifiManager

            val config = android.net.wifi.WifiConfiguration().apply {
                // WifiConfiguration wants a plain network name wrapped in double quotes, so SSID
                // Casa is stored as "Casa" with the quotes.
                SSID = "\"$ssid\""
                // A blank password leaves preSharedKey unset; a non-blank one is quoted the same
                // way as the SSID.
                if (pwd.isNotBlank()) {
                    preSharedKey = "\"$pwd\""
                }
            }

            // addNetwork returns -1 when the configuration is rejected, which leads to the "Error
            // al agregar" branch.
            val netId = wifiManager.addNetwork(config)

            if (netId != -1) {
                // Passing true asks the system to connect to this network and disable the others.
                wifiManager.enableNetwork(netId, true)
                wifiManager.reconnect()

                // Esperar y verificar conexión
                kotlinx.coroutines.delay(3000)

                // There is one check after a fixed three-second wait, with no retries. A slower
                // link is reported as a wrong password.
                try {
                    if (isInternetConnected(connectivityManager)) {
                        // The success path leaves isConnecting at true.
                        onConnected()
                    } else {
                        errorMessage.value =
                            "No se pudo conectar. Verifique la contraseña."
                        isConnecting.value = false
                    }
                } catch (e: Exception) {
                    // This catch covers the connectivity check. The outer catch covers the setup
                    // calls. Both show e.message, which prints "null" when the exception has no
                    // message.
                    errorMessage.value = "Error: ${e.message}"
                    isConnecting.value = false
                }
            } else {
                errorMessage.value = "Error al agregar la red WiFi"
                isConnecting.value = false
            }
        } catch (e: Exception) {
            errorMessage.value = "Error: ${e.message}"
            isConnecting.value = false
        }
    }
}

/**
 * Renders the row from compiled-form code that holds a Composer and change flags, such as
 * WifiNetworkItemContent: the composable lambda below is invoked with them.
 */
@JvmName("wifiNetworkItemWithComposer")
internal fun WifiNetworkItem(network: WifiNetwork, onClick: () -> Unit, composer: Composer, changed: Int) {
    // The composable lambda is invoked with the Composer and change flags as trailing arguments,
    // which is the form a composable function value takes when called outside composable code. The
    // JvmName keeps this overload from sharing a JVM name with the composable one.
    @Suppress("UNCHECKED_CAST")
    (wifiNetworkItemRow as (WifiNetwork, () -> Unit, Composer, Int) -> Unit)(network, onClick, composer, changed)
}

/**
 * The lambda only delegates to the composable overload, giving the Composer-taking entry point a
 * composable body to invoke.
 */
private val wifiNetworkItemRow: @Composable (WifiNetwork, () -> Unit) -> Unit =
    { network, onClick -> WifiNetworkItem(network, onClick) }

/**
 * Draws one tappable network card: a colored signal badge, the SSID, a line with security type,
 * signal level and band, and a lock when the network is secure.
 */
@Composable
internal fun WifiNetworkItem(
    network: WifiNetwork,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        elevation = 2.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icono de señal
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        color = when {
                            // signalStrength chooses one of three badge fills. For example, 55
                            // fails the 60 check and passes the 40 check, so it gets the middle
                            // color; anything under 40 gets the last one.
                            network.signalStrength >= 60 ->
                                Color(0xFF4CAF50)
                            network.signalStrength >= 40 ->
                                Color(0xFFFFA726)
                            else ->
                                Color(0xFFDC3545)
                        },
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = "Señal",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Info de red
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = network.ssid,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.body1
                )

                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = network.getSecurityType(),
                        color = Color.Gray,
                        style = MaterialTheme.typography.caption
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // The dBm text comes from signalLevel, while the badge color uses
                    // signalStrength.
                    Text(
                        text = "${network.signalLevel} dBm",
                        color = Color.Gray,
                        style = MaterialTheme.typography.caption
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    Text(
                        text = network.getBand(),
                        color = Color.Gray,
                        style = MaterialTheme.typography.caption
                    )
                }
            }

            // Candado si requiere password
            if (network.isSecure) {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Segura",
                    modifier = Modifier.size(20.dp),
                    tint = Color.Gray
                )
            }
        }
    }
}
