/*
 * Narrows a flow of connection maps keyed by serial number to the connections for one serial
 * number.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

internal fun Flow<Map<String, ReaderConnection>>.connectionsBySerialNumber(serialNumber: String): Flow<ReaderConnection> =
    transform {
        // Maps that lack the serial number emit nothing for that update.
        emitSerialNumberConnection(it, serialNumber)
    }
