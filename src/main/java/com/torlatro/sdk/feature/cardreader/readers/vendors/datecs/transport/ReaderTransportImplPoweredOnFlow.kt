/*
 * Reports a reader's power state from its transport types. Only the first type counts: an empty
 * list gives null, Bluetooth gives a flow driven by the powered-on block, and any other type gives
 * true.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

internal class ReaderTransportImplPoweredOnFlow(
    private val transport: ReaderTransportImpl
) {

    @Suppress("ExperimentalCoroutinesApi")
    suspend fun FlowCollector<Boolean?>.invoke(types: List<ReaderTransportType>) {
        val flow = when (types.firstOrNull()) {
            null -> flowOf(null)
            is ReaderTransportType.Bluetooth -> flow(
                ReaderTransportImplPoweredOnBlock(
                    transport
                )
            )

            else -> flowOf(true) //non-Bluetooth readers are always reported as powered on
        }

        // Suspends here until the chosen flow completes.
        emitAll(flow)
    }
}
