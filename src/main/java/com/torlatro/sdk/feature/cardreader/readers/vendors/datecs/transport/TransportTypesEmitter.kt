/*
 * Forwards every transport-type list from a connection's transportTypes flow into a collector.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<ReaderTransportType>>.emitTransportTypes(connection: ReaderConnection) {
    // emitAll suspends until the transportTypes flow completes, so this call returns only then.
    emitAll(connection.transportTypes)
}
