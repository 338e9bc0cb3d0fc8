/*
 * Implements ReaderSettings as a thin forwarder: each method builds the matching
 * HeadlessAction.Readers value and suspends on registry.execute, returning its result unchanged.
 * What discovery, pairing or forgetting actually do is decided by how the registry handles that
 * action.
 */
package com.torlatro.sdk

import com.torlatro.sdk.headless.HeadlessAction
import com.torlatro.sdk.headless.HeadlessActionRegistry
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.DiscoverySession
import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairedReaders
import com.torlatro.sdk.headless.readers.PairingSession
import kotlinx.coroutines.flow.Flow

internal class ReaderSettingsImpl(private val registry: HeadlessActionRegistry) : ReaderSettings {

    override suspend fun discoverReaders(connectionTypes: Set<ConnectionType>): DiscoverySession =
        registry.execute(HeadlessAction.Readers.Discover(connectionTypes))

    override suspend fun pair(reader: DiscoveredReader): PairingSession =
        registry.execute(HeadlessAction.Readers.Pair(reader))

    /**
     * Returns a Flow rather than a snapshot; PosActivity.propinas takes the first emission that
     * has a reader, under a timeout.
     */
    override suspend fun pairedReaders(): Flow<PairedReaders> =
        registry.execute(HeadlessAction.Readers.PairedReaders)

    override suspend fun forget(reader: PairedReader) =
        registry.execute(HeadlessAction.Readers.Forget(reader))
}
