/*
 * Turns a flow of transport lists into a flow of transport types by passing each list through
 * ActiveTransportTypeCollector, so empty lists emit nothing.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveTransportTypeFlow(
    private val source: Flow<List<ReaderTransportType>>,
) : Flow<TransportType> {
    override suspend fun collect(collector: FlowCollector<TransportType>) {
        source.collect(ActiveTransportTypeCollector(collector))
    }
}
