package com.elrevik.app.ui.components.dialogs

import androidx.compose.runtime.MutableState
import com.elrevik.app.network.WifiNetwork
import kotlin.Unit

/**
 * Selecting a scanned network fills in its SSID, closes the list and clears the password, so a key
 * typed earlier is not reused.
 */
internal class SelectNetworkAction(
    private val network: WifiNetwork,
    private val ssidDelegate: MutableState<String>,
    private val showNetworkListDelegate: MutableState<Boolean>,
    private val passwordDelegate: MutableState<String>
) :
    () -> Unit {
    override fun invoke() {
        ssidDelegate.value = network.ssid
        showNetworkListDelegate.value = false
        passwordDelegate.value = ""
    }
}
