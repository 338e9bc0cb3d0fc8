/*
 * Maps each connection map from the source, keyed by serial number, to the single connection for
 * this transport's reader, or null when the map lacks it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderTransportImplConnectionFlow(
    private val source: Flow<Map<String, ReaderConnection>>,
    private val transport: ReaderTransportImpl
) : Flow<ReaderConnection?> {

    override suspend fun collect(collector: FlowCollector<ReaderConnection?>) {
        // Each upstream map yields exactly one downstream value, which may be null.
        source.collect(
            ReaderTransportImplSerialNumberCollector(
                collector,
                transport
            )
        )
    }
}
