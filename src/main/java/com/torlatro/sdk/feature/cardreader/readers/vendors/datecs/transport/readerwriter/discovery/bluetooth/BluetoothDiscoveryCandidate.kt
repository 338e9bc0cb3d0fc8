/*
 * Discovery candidate for a reader model reached at a Bluetooth address.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidate

internal data class BluetoothDiscoveryCandidate(
    override val readerModel: ReaderModel,
    override val bluetoothAddress: String
): DiscoveryCandidate {
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it; always Bluetooth.
     */
    override val transportType: TransportType = TransportType.Bluetooth
}
