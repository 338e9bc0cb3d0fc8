/*
 * Builds the classic services: each UUID yields a Service with exactly one RfcommCharacteristic of
 * that UUID, which both streams and writes over one RFCOMM socket. The socket is reference
 * counted. Each new reader or writer calls use, which opens the socket on first use inside
 * ConnectionLock.connecting. Each close of a reader or writer releases once, and the last release
 * closes the socket. Closing the characteristic closes the socket at once and resets the count.
 * Readers and writers bound to that old socket then cannot lower the count of a socket opened
 * later.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.UUID

internal interface ServiceFactory {
    fun create(uuid: UUID): Service
}

internal interface CharacteristicsFactory {
    fun create(uuid: UUID): Characteristic
}

internal class ServiceFactoryImpl(private val characteristicsFactory: CharacteristicsFactory) : ServiceFactory {
    override fun create(uuid: UUID): Service = object : Service {
        override val uuid = uuid
        // Created eagerly with the service, one per UUID.
        override val characteristics = listOf(characteristicsFactory.create(uuid))
    }
}

internal class CharacteristicsFactoryImpl(
    private val device: BluetoothDevice,
    private val lock: ConnectionLock,
) : CharacteristicsFactory {
    override fun create(uuid: UUID): Characteristic = RfcommCharacteristic(device, lock, uuid)
}

/**
 * An RFCOMM stream. The socket is opened with the first reader or writer and closed with the
 * last one (or when the link is lost).
 */
internal class RfcommCharacteristic(
    private val device: BluetoothDevice,
    private val lock: ConnectionLock,
    override val uuid: UUID,
) : StreamableCharacteristic, WritableCharacteristic {
    private var socket: BluetoothSocket? = null
    private var users = 0

    @Synchronized
    private fun use(): BluetoothSocket {
        // Connecting while holding the monitor makes concurrent callers wait rather than open a
        // second socket; if connect throws, socket stays null and users unchanged.
        val open = socket ?: connect().also { socket = it }
        users++
        return open
    }

    /**
     * The wait for the scan to stop is bounded by CONNECT_WAIT_MILLIS, but connecting ignores the
     * wait's outcome, so the connect is still tried after a timeout.
     */
    private fun connect(): BluetoothSocket = lock.connecting(CONNECT_WAIT_MILLIS) {
        val socket = device.createRfcommSocketToServiceRecord(uuid)
        try {
            socket.connect()
        } catch (e: IOException) {
            // Closed on failure so a failed attempt leaves no socket open.
            socket.close()
            throw e
        }
        socket
    }

    @Synchronized
    private fun release() {
        // With two readers users goes 2, 1, 0 and the socket closes at 0; the users > 0 check
        // keeps releases after close() from going negative.
        if (users > 0 && --users == 0) close()
    }

    @Synchronized
    private fun release(owner: BluetoothSocket) {
        // A reader of a socket already closed by a lost link must not decrement the count of the
        // socket opened after it.
        if (owner === socket) release()
    }

    @Synchronized
    override fun close() {
        // Zeroing the count makes every outstanding reader and writer stale; the next use
        // reconnects.
        users = 0
        socket?.close()
        socket = null
    }

    override fun newReader(): CharacteristicValueReader {
        val owner = use()
        val input = owner.inputStream
        return object : CharacteristicValueReader {
            private val buffer = ByteArray(READ_BUFFER_SIZE)
            private var closed = false

            override fun read(): DataChunk {
                // Blocks until bytes arrive and returns at most READ_BUFFER_SIZE of them, trimmed
                // to the count read; -1 means the stream ended.
                val size = input.read(buffer)
                if (size < 0) throw IOException("End of stream")
                return DataChunk(buffer.copyOf(size))
            }

            override fun close() {
                // Makes a second close a no-op, so one reader never releases twice.
                if (!closed) {
                    closed = true
                    release(owner)
                }
            }
        }
    }

    override fun newWriter(): CharacteristicValueWriter {
        val owner = use()
        val output = owner.outputStream
        return object : CharacteristicValueWriter {
            private var closed = false

            override fun write(data: DataChunk) {
                output.write(data.copyOfRange())
                // Flushing each write pushes the whole chunk out before write returns.
                output.flush()
            }

            override fun close() {
                if (!closed) {
                    closed = true
                    release(owner)
                }
            }
        }
    }
}

private const val CONNECT_WAIT_MILLIS = 15_000L
private const val READ_BUFFER_SIZE = 1024
