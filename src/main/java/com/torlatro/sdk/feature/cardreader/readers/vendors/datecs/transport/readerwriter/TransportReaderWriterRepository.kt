package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readersMutex
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readersTransactionState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.BaseReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb.UsbReaderDiscoveryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

/**
 * A `TransportReaderWriterRepository` is an interface into storage of `TransportReaderWriter` entities,
 * with handy methods to establish related connections and discovery as well as performing related
 * commands.
 */
interface TransportReaderWriterRepository {

    /**
     * Holds one process-wide repository, built lazily by the first create call.
     */
    companion object {
        private lateinit var repository: TransportReaderWriterRepository

        /**
         * Synchronized on the companion object, so concurrent callers cannot both see the
         * repository as unset and build two instances.
         */
        @Synchronized
        /**
         * Factory method that creates a `TransportReaderWriterRepository` instance.
         * @return the instance.
         */
        fun create(context: Context): TransportReaderWriterRepository {
            // Both discovery repositories are created on every call, before the initialization
            // check. Only those from the first call are handed to the instance.
            val bluetoothRepository = BluetoothReaderDiscoveryRepository.create(context)
            val usbRepository = UsbReaderDiscoveryRepository.create(context)
            // The first call wins. Contexts passed on later calls do not change which instance is
            // returned.
            if (!Companion::repository.isInitialized) {
                val discoveryRepositories = listOf<BaseReaderDiscoveryRepository<*, *, *>>(
                    bluetoothRepository,
                    usbRepository,
                )
                // Shares the package-level readersMutex and readersTransactionState, so this
                // instance coordinates with other users of that state. Blocking work runs on
                // Dispatchers.IO.
                repository = TransportReaderWriterRepositoryImpl(
                    Dispatchers.IO,
                    readersMutex,
                    readersTransactionState,
                    discoveryRepositories,
                )
            }
            // Every call returns the same instance once it has been initialized.
            return repository
        }
    }

    /**
     * Retrieves and returns a map of connected readers.
     *
     * @Returns a map that associates reader serial numbers with their transport reader writers.
     */
    val connections: StateFlow<Map<String, ReaderConnection>>

    /**
     * Writes a specific byte array to the reader identifier by the serial number.
     * @param serialNumber A serial number of the reader to write to.
     * @param data The byte array representing the command to be written.
     * @return True if the write was successful, otherwise false.
     */
    suspend fun write(serialNumber: String, data: ByteArray): Boolean

    /**
     * Reads data from the reader identified by the serial number.
     * @param serialNumber A serial number of the reader to read from.
     * @return Data read from the reader.
     */
    suspend fun read(serialNumber: String): ByteArray?

    /**
     * Writes a specific CN byte array to the reader identified by the serial number.
     * @param serialNumber A serial number of the reader to write CN to.
     * @param data The CN byte array representing the command to be written.
     * @return True if the write was successful, otherwise false.
     */
     suspend fun writeCn(serialNumber: String, data: ByteArray): Boolean

    /**
     * Reads PW related data from the reader identified by the serial number.
     * @param serialNumber A serial number of the reader to read PW related data from.
     * @return PW related Data read from the reader.
     */
    suspend fun readPw(serialNumber: String): ByteArray?

    /**
     * Reads CN related data from the reader identified by the serial number.
     * @param serialNumber A serial number of the reader to read CN related data from.
     * @return CN related Data read from the reader.
     */
    suspend fun readCn(serialNumber: String): ByteArray?

    /**
     * Disconnects the reader identified by the serial number.
     * @param serialNumber A serial number of the reader to disconnect.
     */
    suspend fun disconnect(serialNumber: String)

    /**
     * Disconnects the dock reader identified by the serial number.
     * @param serialNumber A serial number of the reader to disconnect.
     */
    suspend fun disconnectFromDock(serialNumber: String)
}
