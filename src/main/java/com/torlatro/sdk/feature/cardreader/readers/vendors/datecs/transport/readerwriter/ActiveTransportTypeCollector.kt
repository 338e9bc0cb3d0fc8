package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import kotlinx.coroutines.flow.FlowCollector

// Forwards the transport type of the first entry, skipping empty lists.
internal class ActiveTransportTypeCollector(
    private val collector: FlowCollector<TransportType>,
) : FlowCollector<List<ReaderTransportType>> {

    /**
     * Emits without buffering or deduplication. For example, [Usb, Bluetooth] followed by [Usb]
     * emits Usb twice.
     */
    override suspend fun emit(value: List<ReaderTransportType>) {
        value.firstOrNull()?.transportType?.let { type -> collector.emit(type) }
    }
}
