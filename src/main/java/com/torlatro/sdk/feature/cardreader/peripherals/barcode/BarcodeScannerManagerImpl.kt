/*
 * Keeps the manager state in a MutableState and applies each action through the reducer inside
 * state.update, logging the old state, the new state and the action at debug level.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log

internal class BarcodeScannerManagerImpl(
    initialState: BarcodeScannerManager.State = BarcodeScannerManager.State.Empty
) : BarcodeScannerManager {
    override val state = MutableState.create(initialState)

    override fun action(action: BarcodeScannerManager.Action) {
        state.update { current ->
            action.reduce(current).also {
                Log.barcodeScanner.d("State: $current -> $it. Action: $action")
            }
        }
    }
}
