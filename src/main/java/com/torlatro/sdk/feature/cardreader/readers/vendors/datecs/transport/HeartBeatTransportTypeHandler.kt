/*
 * Reacts to a change of the active reader transport: during a transaction it disconnects the
 * reader, and otherwise it logs the new type and handles the dock case.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType

@Suppress("MagicNumber")
internal suspend fun ReaderTransportImpl.handleTransportType(type: ReaderTransportType) {
    // When this state is true, the reader is disconnected by its serial number instead of the new
    // type being handled.
    if (readersTransactionState.value) {
        logger.e("Connection changed during transaction. Reconnecting to reader..")
        readerWriterRepository.disconnect(serialNumber)
    } else {
        logger.d("Active reader connection has changed to ${type.transportType}")
        // Integrated, Usb and Bluetooth need nothing beyond the log line.
        when (type) {
            is ReaderTransportType.Integrated -> Unit
            is ReaderTransportType.Usb, is ReaderTransportType.Bluetooth -> Unit
            is ReaderTransportType.Dock -> {
                // The heartbeat gets 400 * 10L = 4000L and is called before the dock disconnect.
                runHeartBeat(400 * 10L)
                readerWriterRepository.disconnectFromDock(serialNumber)
            }
        }
    }
}
