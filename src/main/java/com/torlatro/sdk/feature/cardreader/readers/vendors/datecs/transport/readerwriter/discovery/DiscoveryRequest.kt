package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo

import kotlinx.coroutines.flow.Flow

/**
 * Discovery request.
 */
internal data class DiscoveryRequest(
    val candidate: DiscoveryCandidate,
    val discoveryFlow: (readerInfo: ReaderInfo?) -> Flow<DiscoveryResult>
)
