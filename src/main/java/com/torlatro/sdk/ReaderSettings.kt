package com.torlatro.sdk

import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.DiscoverySession
import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairedReaders
import com.torlatro.sdk.headless.readers.PairingSession
import kotlinx.coroutines.flow.Flow

/**
 * Every method suspends, so callers need a coroutine. pairedReaders suspends before returning its
 * Flow, and that Flow must then be collected separately to receive the paired reader lists.
 */
interface ReaderSettings {

    /**
     * Starts discovery of nearby card readers and returns a [DiscoverySession].
     *
     * @param connectionTypes The set of connection types to scan for.
     */
    suspend fun discoverReaders(connectionTypes: Set<ConnectionType>): DiscoverySession

    /**
     * Begin pairing with a [DiscoveredReader].
     *
     * @param reader The reader to pair.
     */
    suspend fun pair(reader: DiscoveredReader): PairingSession

    /**
     * Returns a stream of readers that are currently paired with the application
     */
    suspend fun pairedReaders(): Flow<PairedReaders>

    /**
     * Forgets the specified reader, removing any associated pairing.
     * @param reader The reader to forget.
     */
    suspend fun forget(reader: PairedReader)
}
