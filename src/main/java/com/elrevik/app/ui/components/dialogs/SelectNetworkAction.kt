package com.elrevik.app.ui.components.dialogs

import androidx.compose.runtime.MutableState
import com.elrevik.app.network.WifiNetwork

/**
 * Selecting a scanned network fills in its SSID, closes the list and clears the password, so a key
 * typed earlier is not reused.
 *
 * Built with a selectedNetwork holder instead, it is the click callback that stores this network as
 * the current selection, replacing any earlier choice.
 */
internal class SelectNetworkAction(
    private val network: WifiNetwork,
    private val ssidDelegate: MutableState<String>?,
    private val showNetworkListDelegate: MutableState<Boolean>?,
    private val passwordDelegate: MutableState<String>?,
    private val selectedNetwork: MutableState<WifiNetwork?>? = null,
) :
    () -> Unit {
    constructor(
        network: WifiNetwork,
        selectedNetwork: MutableState<WifiNetwork?>,
    ) : this(network, null, null, null, selectedNetwork)

    override fun invoke() {
        ssidDelegate?.value = network.ssid
        showNetworkListDelegate?.value = false
        passwordDelegate?.value = ""
        selectedNetwork?.value = network
    }
}
