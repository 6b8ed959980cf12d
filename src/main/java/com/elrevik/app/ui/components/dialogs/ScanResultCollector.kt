/*
 * Feeds each scanned network list into Compose state. The list replaces networks, scanning is
 * marked finished, and an empty list sets a not-found message.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.elrevik.app.network.WifiNetwork

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector para resultados del escaneo
 * 
 */
internal class ScanResultCollector(
    private val networks: MutableState<List<WifiNetwork>>,
    private val isScanning: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : FlowCollector<List<WifiNetwork>> {
    override suspend fun emit(value: List<WifiNetwork>) {
        networks.value = value
        isScanning.value = false
        // A non-empty list leaves errorMessage untouched, so an earlier message stays.
        if (value.isEmpty()) {
            errorMessage.value = "No se encontraron redes WiFi"
        }
    }
}
