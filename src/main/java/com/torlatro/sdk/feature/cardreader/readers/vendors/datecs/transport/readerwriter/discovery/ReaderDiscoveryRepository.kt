package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

import kotlinx.coroutines.flow.Flow

/**
 * Discovery repository.
 */
internal interface ReaderDiscoveryRepository {

    /**
     * Discovery flow.
     */
    fun requests(): Flow<DiscoveryRequest>
}
