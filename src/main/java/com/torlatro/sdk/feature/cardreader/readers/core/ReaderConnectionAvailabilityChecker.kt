/*
 * Exposes whether a reader connection can currently be made: Available or BluetoothDisabled.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

interface ReaderConnectionAvailabilityChecker {
    /**
     * Fully qualified to avoid clashing with the nested State interface.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed interface State {
        object Available : State {
            override fun toString(): String = "Available"
        }

        object BluetoothDisabled : State {
            override fun toString(): String = "BluetoothDisabled"
        }
    }
}
