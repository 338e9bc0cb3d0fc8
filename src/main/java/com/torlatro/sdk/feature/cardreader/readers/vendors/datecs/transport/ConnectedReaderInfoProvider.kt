package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import kotlinx.coroutines.flow.StateFlow

/**
 * An entry point to get info for currently connected reader.
 *
 * Normally there is one reader connected, but we should be ready to serve in case of multiple readers.
 */
internal interface ConnectedReaderInfoProvider {

    /**
     * A collection of discovered readers with connections.
     *
     * ReaderInfo might be not available yet because of ongoing exchange on data channel.
     *
     * If the data channel fails reader might be removed from this collection.
     */
    val connections: StateFlow<Map<String, ReaderConnection>>

    /**
     * Finds the reader with its connection for a specific [UsbDevice].
     */
    suspend fun findReaderWithConnectionByDevice(usbDevice: UsbDevice): ReaderConnection?

    companion object {
        /**
         * A preferable [ConnectedReaderInfoProvider] factory.
         */
        fun create(context: Context): ConnectedReaderInfoProvider {
            // Callers get a ReaderTransportRepository typed only as this interface. Swapping the
            // implementation means changing this one line instead of every caller that needs
            // connected reader info.
            return ReaderTransportRepository.create(context)
        }
    }
}
