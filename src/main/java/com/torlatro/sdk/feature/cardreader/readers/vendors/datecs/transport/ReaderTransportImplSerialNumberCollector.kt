/*
 * For each incoming map, forwards only the value under the transport's serial number, read again
 * on every emission, or null when it is absent.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector

internal class ReaderTransportImplSerialNumberCollector<T>(
    private val collector: FlowCollector<T?>,
    private val transport: ReaderTransportImpl
) : FlowCollector<Map<String, T>> {

    override suspend fun emit(value: Map<String, T>) {
        collector.emit(value[transport.serialNumber])
    }
}
