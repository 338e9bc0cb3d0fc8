/*
 * Polls isPoweredOn and emits each result to the collector, pausing one second between polls.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

@Suppress("MagicNumber")
internal suspend fun ReaderTransportImpl.pollPoweredOn(collector: FlowCollector<Boolean>) {
    // The loop ends only when the coroutine is cancelled or a call throws.
    while (true) {
        collector.emit(isPoweredOn())
        delay(1000)
    }
}
