/*
 * Describes a reader found during discovery: an optional Bluetooth address, its reader model and
 * its transport type.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType

internal interface DiscoveryCandidate {
    val bluetoothAddress: String?
    val readerModel: ReaderModel
    val transportType: TransportType
}
