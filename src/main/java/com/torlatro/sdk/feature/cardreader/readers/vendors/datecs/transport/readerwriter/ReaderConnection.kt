/*
 * Holds one reader's identity and a live list of its transports, where the first entry is taken as
 * the active one for every lookup.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

data class ReaderConnection(
    val id: String,
    val info: ReaderInfo,
    val transportTypes: StateFlow<List<ReaderTransportType>>,
) {
    /**
     * A USB device comes only from Usb or Dock entries; Bluetooth, Integrated or an empty list all
     * give null.
     */
    val activeUsbDevice: UsbDevice?
        get() = when (val transportType = transportTypes.value.firstOrNull()) {
            is ReaderTransportType.Dock -> transportType.usbDevice
            is ReaderTransportType.Usb -> transportType.usbDevice
            null -> null
            ReaderTransportType.Bluetooth,
            ReaderTransportType.Integrated,
            -> null
        }

    fun activeTransportType(): TransportType? {
        return transportTypes.value.firstOrNull()?.transportType
    }

    /**
     * Each call builds a new flow; empty lists emit nothing, so collectors keep waiting rather
     * than seeing null.
     */
    fun activeTransportTypeFlow(): Flow<TransportType> {
        return ActiveTransportTypeFlow(
            source = transportTypes,
        )
    }
}
