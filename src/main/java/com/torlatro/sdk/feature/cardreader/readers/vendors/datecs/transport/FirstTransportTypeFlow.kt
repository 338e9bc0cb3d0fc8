/*
 * Turns a flow of transport-type lists into a flow of the first entry of each list.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

internal fun Flow<List<ReaderTransportType>>.firstTransportTypes(): Flow<ReaderTransportType> =
    transform {
        // Empty lists are skipped.
        emitFirstOrNull(it)
    }
