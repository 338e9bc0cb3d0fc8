package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

/**
 * Provides the session id of the dock a reader is connected through.
 */
internal interface DockedReaderDevicesRepository {

    /**
     * Suspending, so callers must invoke it from a coroutine; returns a non-null id.
     */
    suspend fun dockSessionId(usbDevice: UsbDevice): String?
}
