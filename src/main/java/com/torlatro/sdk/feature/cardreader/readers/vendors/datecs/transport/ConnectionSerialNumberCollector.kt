/*
 * Emits the connection stored under one serial number into a flow collector.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ReaderConnection>.emitSerialNumberConnection(
    connections: Map<String, ReaderConnection>,
    serialNumber: String,
) {
    // A serial number missing from the map emits nothing rather than null.
    connections[serialNumber]?.let { emit(it) }
}
