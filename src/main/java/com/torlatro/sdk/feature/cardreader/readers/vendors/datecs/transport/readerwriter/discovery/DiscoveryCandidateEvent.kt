package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery

/**
 * Event on transports currently available.
 */
internal sealed interface DiscoveryCandidateEvent<K, out D: DiscoveryCandidate> {

    /**
     * Transport added.
     */
    data class Added<K, out D: DiscoveryCandidate>(
        val key: K,
        val candidate: D
    ): DiscoveryCandidateEvent<K, D>

    /**
     * Transport has been removed.
     */
    data class Deleted<K>(
        val key: K,
    ): DiscoveryCandidateEvent<K, Nothing>
}
