/*
 * Models the ways a reader can be reached and maps each to the shared TransportType value,
 * carrying a UsbDevice only for the Usb and Dock cases.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

sealed interface ReaderTransportType {
    val transportType: TransportType

    object Integrated : ReaderTransportType {
        override val transportType: TransportType = TransportType.Integrated
    }

    object Bluetooth : ReaderTransportType {
        override val transportType: TransportType = TransportType.Bluetooth
    }
    /**
     * These are data classes, so two entries are equal when their USB devices are equal.
     */
    data class Usb(val usbDevice: UsbDevice) : ReaderTransportType {
        override val transportType: TransportType = TransportType.Usb
    }
    data class Dock(val usbDevice: UsbDevice) : ReaderTransportType {
        override val transportType: TransportType = TransportType.Dock
    }
}
