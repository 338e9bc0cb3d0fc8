package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo

import kotlinx.coroutines.flow.Flow

/**
 * Discovery request. A request that is not discovered is handed back through [skip], so that its
 * candidate is tried again.
 */
internal data class DiscoveryRequest(
    val candidate: DiscoveryCandidate,
    val skip: () -> Unit,
    val discoveryFlow: (readerInfo: ReaderInfo?) -> Flow<DiscoveryResult>
)
