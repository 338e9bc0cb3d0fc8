/*
 * Emits the first transport type of a list into a flow collector.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ReaderTransportType>.emitFirstOrNull(list: List<ReaderTransportType>) {
    // An empty list emits nothing.
    list.firstOrNull()?.let { emit(it) }
}
