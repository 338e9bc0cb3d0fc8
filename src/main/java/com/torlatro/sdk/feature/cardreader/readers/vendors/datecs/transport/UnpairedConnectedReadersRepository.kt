/*
 * Contract exposing a shared stream of direct-pair candidate connections and a flow of current
 * unpaired connection lists.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

internal interface UnpairedConnectedReadersRepository {

    val directPairCandidates: SharedFlow<ReaderConnection>

    fun unpairedReaders(): Flow<List<ReaderConnection>>

    /**
     * Accepts a nullable connection, so callers can mark handling without holding one.
     */
    suspend fun markDirectPairAsHandled(connection: ReaderConnection?)
}
