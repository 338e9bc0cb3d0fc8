package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.flow.FlowCollector

/**
 * The Bluetooth branch of poweredOn: a reader on Bluetooth reports its power through the power
 * characteristic, so it is polled for as long as the flow is collected.
 */
internal class ReaderTransportImplPoweredOnBlock(
    private val transport: ReaderTransportImpl
) : suspend (FlowCollector<Boolean?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Boolean?>) = transport.pollPoweredOn(collector)
}
