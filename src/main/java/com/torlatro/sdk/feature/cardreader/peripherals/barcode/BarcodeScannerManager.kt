/*
 * Defines the manager that holds the known barcode scanners as observable state, changed only
 * through Add and Remove actions passed to action. The reducer never builds HasBarcodeScanners
 * with an empty list, and create returns a manager that starts Empty.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

interface BarcodeScannerManager {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Empty : State() {
            override fun toString(): String {
                return "Empty"
            }
        }

        class HasBarcodeScanners(
            val scanners: List<BarcodeScanner>
        ) : State() {
            override fun toString(): String {
                return "HasBarcodeScanners"
            }
        }
    }

    fun action(action: Action)

    sealed class Action {
        class AddBarcodeScanner(val scanner: BarcodeScanner) : Action()
        class RemoveBarcodeScanner(val scannerId: String) : Action()
    }

    companion object {
        fun create(): BarcodeScannerManager {
            return BarcodeScannerManagerImpl()
        }
    }
}
