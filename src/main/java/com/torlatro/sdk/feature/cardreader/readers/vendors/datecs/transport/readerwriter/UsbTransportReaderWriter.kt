/*
 * Adapts a UsbDevice to TransportReaderWriter by forwarding write, read and close to the shared
 * UsbManager for that one device. Whether the device is a dock decides both the reported type and
 * the wrapper returned by asTransportType.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class UsbTransportReaderWriter(
    private val usbManager: UsbManager,
    private val usbDevice: UsbDevice,
) : TransportReaderWriter {

    /**
     * Computed once at construction, whereas asTransportType calls isDock again on each access.
     */
    override val type: TransportType =
            if (usbDevice.isDock()) TransportType.Dock else TransportType.Usb

    override val asTransportType: ReaderTransportType
            get() = if (usbDevice.isDock()) ReaderTransportType.Dock(usbDevice) else ReaderTransportType.Usb(usbDevice)

    override suspend fun write(data: ByteArray): Boolean {
        return usbManager.write(usbDevice, data)
    }

    /**
     * Narrows the interface's nullable return type to a non-null ByteArray.
     */
    override suspend fun read(): ByteArray {
        return usbManager.read(usbDevice)
    }

    override suspend fun disconnect() {
        // NonCancellable lets the close finish even when the calling coroutine is being cancelled.
        withContext(NonCancellable){
            usbManager.close(usbDevice)
        }
    }
}
