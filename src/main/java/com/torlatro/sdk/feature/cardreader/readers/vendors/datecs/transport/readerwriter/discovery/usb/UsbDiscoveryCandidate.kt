/*
 * Wraps an attached USB device as a discovery candidate with its reader model; it never carries a
 * Bluetooth address, and its transport type is fixed when the object is built.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidate
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal data class UsbDiscoveryCandidate(
    override val readerModel: ReaderModel,
    val usbDevice: UsbDevice,
) : DiscoveryCandidate {

    override val bluetoothAddress: String? = null

    /**
     * Dock when usbDevice.isDock() is true at construction, otherwise Usb.
     */
    override val transportType: TransportType =
        if (usbDevice.isDock()) TransportType.Dock else TransportType.Usb
}
