/*
 * Builds a FlowCollector for scan results. Each emission replaces networks, ends the scanning
 * state and opens the list. An empty result also sets an error message, while a non-empty one
 * leaves errorMessage unchanged.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.elrevik.app.network.WifiNetwork

import kotlinx.coroutines.flow.FlowCollector

internal fun NetworkScanCollector(
    networks: MutableState<List<WifiNetwork>>,
    isScanning: MutableState<Boolean>,
    showNetworkList: MutableState<Boolean>,
    errorMessage: MutableState<String?>
): FlowCollector<List<WifiNetwork>> =
    FlowCollector { scannedNetworks ->
        networks.value = scannedNetworks
        isScanning.value = false
        showNetworkList.value = true
        if (scannedNetworks.isEmpty()) {
            errorMessage.value = "No se encontraron redes WiFi"
        }
    }
