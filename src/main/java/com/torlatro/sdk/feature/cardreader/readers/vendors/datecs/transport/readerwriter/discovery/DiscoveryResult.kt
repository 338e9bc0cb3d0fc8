package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter

import kotlinx.coroutines.flow.Flow

/**
 * Discovered data.
 */
internal data class DiscoveryResult(
    val info: ReaderInfo,
    val readerWriter: TransportReaderWriter,
    val disconnectionFlow: Flow<Unit>
)
