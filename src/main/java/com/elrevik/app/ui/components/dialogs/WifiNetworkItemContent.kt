/*
 * Composes one row of the network list. The item at index is read as a WifiNetwork, and a
 * selection action for it is remembered; both go to WifiNetworkItem. Change flags for scope and
 * index decide whether the body is skipped, and the nested replaceable groups open and close in a
 * fixed order.
 */
package com.elrevik.app.ui.components.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.elrevik.app.network.WifiNetwork

/**
 * Lazy list item content that renders one scanned WiFi network and
 * updates the selected network when it is tapped.
 */
internal class WifiNetworkItemContent(
    private val items: List<Any?>,
    private val selectedNetwork: MutableState<WifiNetwork?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope, 
        index: Int, 
        composer: Composer, 
        changedFlags: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var changed = changedFlags
        
        // Bits the caller left unset are filled from composer.changed. With changedFlags 0 and
        // nothing changed, changed becomes 2 or 16, which is 18.
        changed = changed or
            if ((changedFlags and 14) == 0) {
                if (composer.changed(scope)) 4 else 2
            } else 0
        changed = changed or
            if ((changedFlags and 112) == 0) {
                if (composer.changed(index)) 32 else 16
            } else 0
        // 18 and 731 is 18, not 146, so that case still runs the body; skipping also needs
        // composer.skipping.
        if ((changed and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, 
                    changed, 
                    -1, 
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            
            val itemChanged = changed and 14
            // Throws if index is outside items or if the item is not a WifiNetwork.
            val network = items[index] as WifiNetwork
            composer.startReplaceableGroup(1063837128)
            sourceInformation(composer, "C*257@10226L29,255@10108L181:WifiScanDialog.kt#x06gl8")
            composer.startReplaceableGroup(449962947)
            sourceInformation(composer, "CC(remember):WifiScanDialog.kt#9igjgp")
            
            // Since itemChanged keeps only bits within 14, both masked terms come to 0 here, so a
            // fresh action depends on composer.changed(network).
            val needsUpdate = (
                ((itemChanged and 112) xor 48) > 32 && composer.changed(network)
            ) || (itemChanged and 48) == 32
            
            val remembered = composer.rememberedValue()
            // Composer.Empty means no action is stored in this slot yet, as on first composition.
            val onSelect = if (needsUpdate || remembered === Composer.Empty) {
                val action = SelectNetworkAction(network, selectedNetwork)
                composer.updateRememberedValue(action)
                action
            } else {
                remembered
            }
            
            // Closes the inner remember group before WifiNetworkItem runs, and the outer group
            // closes after it, so starts and ends stay paired.
            composer.endReplaceableGroup()
            
            WifiNetworkItem(
                network,
                onSelect as () -> Unit,
                composer,
                (itemChanged shr 3) and 14
            )
            
            composer.endReplaceableGroup()
            
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
