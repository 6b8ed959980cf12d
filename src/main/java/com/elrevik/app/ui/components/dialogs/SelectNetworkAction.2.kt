package com.elrevik.app.ui.components.dialogs

import androidx.compose.runtime.MutableState
import com.elrevik.app.network.WifiNetwork

/**
 * Click callback that stores this network as the current selection, replacing any earlier choice.
 */
private class SelectNetworkAction(
  private val network: WifiNetwork,
  private val selectedNetwork: MutableState<WifiNetwork?>,
) : () -> Unit {
  override fun invoke() {
    selectedNetwork.value = network
  }
}
