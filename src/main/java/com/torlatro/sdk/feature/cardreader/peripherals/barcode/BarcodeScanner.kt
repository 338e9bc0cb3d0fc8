/*
 * Describes a barcode scanner peripheral by its id and an observable state that moves between
 * disconnected, connected and a scanned state carrying the barcode text.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

interface BarcodeScanner {
    val id: String
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Disconnected : State() {
            override fun toString(): String {
                return "Disconnected"
            }
        }

        object Connected : State() {
            override fun toString(): String {
                return "Connected"
            }
        }

        // toString leaves out the barcode, so logged states never show the scanned content.
        class BarcodeScanned(val barcode: String) : State() {
            override fun toString(): String {
                return "BarcodeScanned"
            }
        }
    }
}
