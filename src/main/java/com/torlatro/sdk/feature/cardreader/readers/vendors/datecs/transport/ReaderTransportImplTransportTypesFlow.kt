/*
 * Turns a possibly absent reader connection into its stream of transport-type lists.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class ReaderTransportImplTransportTypesFlow {

    @Suppress("EXPERIMENTAL_API_USAGE")
    suspend fun FlowCollector<List<ReaderTransportType>>.invoke(connection: ReaderConnection?) {
        // A null connection becomes a one-shot empty list rather than an empty flow, so collectors
        // still receive a value.
        val flow = connection?.transportTypes ?: flowOf(emptyList())

        // Relays every list until the source flow completes; the null case returns after one
        // emission.
        emitAll(flow)
    }
}
