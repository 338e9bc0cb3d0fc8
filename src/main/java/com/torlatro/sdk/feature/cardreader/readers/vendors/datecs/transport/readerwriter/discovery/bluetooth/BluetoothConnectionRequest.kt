/*
 * Describes an external command to connect a Bluetooth reader of a given model, or to cancel that
 * connection, keyed by device address.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * External request to connect Bluetooth
 */
sealed interface BluetoothConnectionRequest {

    /**
     * Present on both variants.
     */
    val address: String

    /**
     * Connect request.
     */
    data class Add(override val address: String, val readerModel: ReaderModel): BluetoothConnectionRequest

    /**
     * Cancel ongoing connection.
     */
    data class Cancel(override val address: String): BluetoothConnectionRequest
}
