/*
 * Finds an interface on an opened USB device that has both a bulk IN and a bulk OUT endpoint,
 * claims it, and wraps it in a serial link. The link's reads and writes run on the dispatcher
 * given to the factory. Reads wait in one-second transfers until data arrives or the link is
 * closed. Writes send the data in chunks of at most one packet. Closing the link releases the
 * interface and closes the connection it was given, so the caller must not close that connection
 * again.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * An open serial link to a USB reader over its bulk endpoints.
 */
interface UsbSerialConnection {
    suspend fun read(): ByteArray

    suspend fun write(data: ByteArray): Boolean

    fun close()
}

interface UsbDeviceConnectionFactory {
    /**
     * Claims the device's interface with a bulk IN and a bulk OUT endpoint; null if it has none.
     */
    fun create(device: UsbDevice, connection: UsbDeviceConnection): UsbSerialConnection?
}

class UsbDeviceConnectionFactoryImpl(private val ioDispatcher: CoroutineDispatcher) : UsbDeviceConnectionFactory {

    override fun create(device: UsbDevice, connection: UsbDeviceConnection): UsbSerialConnection? {
        // Interfaces are tried in order. One that lacks either bulk direction, or that the system
        // will not claim, is skipped, so the first usable interface wins.
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            // The true argument forces the claim, detaching any kernel driver that holds the
            // interface.
            if (!connection.claimInterface(usbInterface, true)) continue
            return BulkConnection(connection, usbInterface, input, output, ioDispatcher)
        }
        // No interface qualified. The connection passed in stays open and remains the caller's to
        // close.
        return null
    }
}

private class BulkConnection(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint,
    private val ioDispatcher: CoroutineDispatcher,
) : UsbSerialConnection {

    @Volatile
    private var closed = false

    /**
     * Waits for the next packet. bulkTransfer gives -1 on a timeout as on an error, so reading
     * goes on until the link is closed (on detach or by the reader).
     */
    override suspend fun read(): ByteArray = withContext(ioDispatcher) {
        // One packet per transfer, so a message longer than a packet comes back over several
        // reads.
        val buffer = ByteArray(input.maxPacketSize)
        while (true) {
            ensureActive()
            if (closed) throw IOException("USB connection closed")
            val size = connection.bulkTransfer(input, buffer, buffer.size, READ_TIMEOUT_MILLIS)
            // Zero or -1 both mean nothing arrived, so the loop tries again. For example, 5 bytes
            // received in a 64-byte buffer return a 5-byte copy.
            if (size > 0) return@withContext buffer.copyOf(size)
        }
        @Suppress("UNREACHABLE_CODE")
        ByteArray(0)
    }

    override suspend fun write(data: ByteArray): Boolean = withContext(ioDispatcher) {
        var offset = 0
        while (offset < data.size) {
            // For example, 150 bytes with a 64-byte packet size go out as 64, 64 and 22.
            val size = minOf(output.maxPacketSize, data.size - offset)
            val written = connection.bulkTransfer(output, data, offset, size, WRITE_TIMEOUT_MILLIS)
            // A failed or timed-out chunk ends the write with false, and chunks already sent stay
            // sent.
            if (written <= 0) return@withContext false
            offset += written
        }
        true
    }

    override fun close() {
        closed = true
        // The interface is released while the connection is still open, then the connection is
        // closed.
        connection.releaseInterface(usbInterface)
        connection.close()
    }
}

private const val READ_TIMEOUT_MILLIS = 1000
private const val WRITE_TIMEOUT_MILLIS = 5000
