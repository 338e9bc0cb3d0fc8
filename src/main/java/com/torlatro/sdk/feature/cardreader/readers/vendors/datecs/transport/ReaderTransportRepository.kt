/*
 * Defines the reader transport API, with waits for connection and disconnection, event channels,
 * command sending, encryption and wake-up addressed by serial number, and state flows addressed by
 * reader name. The companion lazily builds one process-wide implementation from a reader-writer
 * repository, a transport factory and a Bluetooth connection-requests repository, running on the
 * IO dispatcher. Command results are nullable and otherwise use Send or SendWithoutResponse
 * variants to separate success from failure and timeout.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

internal interface ReaderTransportRepository : ConnectedReaderInfoProvider {

    companion object {
        /**
         * Cached singleton, read and written only inside the synchronized create, so concurrent
         * first calls build one instance.
         */
        private var instance: ReaderTransportRepository? = null

        @Synchronized
        fun create(context: Context): ReaderTransportRepository {
            // Once an instance exists, the context passed to later calls is ignored.
            return instance ?: run {
                val readerWriterRepository = TransportReaderWriterRepository.create(context)
                val transportFactory = ReaderTransport.FactoryImpl(context)
                val connectionRequestsRepository =
                    BluetoothConnectionRequestsRepository.create()

                ReaderTransportRepositoryImpl(
                    Dispatchers.IO,
                    readerWriterRepository,
                    transportFactory,
                    connectionRequestsRepository
                ).also { instance = it }
            }
        }
    }


    /*
    * Waits until the reader is connected.
    * @ bluetoothAddress - reader bluetooth address
    * @ readerName - reader name
    * @ readerModel - reader model
    * */
    suspend fun waitUntilConnection(
        bluetoothAddress: String,
        readerName: String,
        readerModel: ReaderModel
    ): ReaderInfo

    /*
    * Waits until reader is disconnected.
    * @ serialNumber - reader serial number
    * */
    suspend fun waitUntilDisconnection(serialNumber: String): TransportType?

    fun events(serialNumber: String): ReceiveChannel<CroneCommand>?

    //Sends command without waiting for its response
    suspend fun sendCommandWithoutResponse(
        serialNumber: String,
        command: CroneCommand
    ): SendWithoutResponse?

    //Sending command waiting for response
    suspend fun sendCommand(serialNumber: String, command: CroneCommand): Send?

    //Sets channel encryption for the reader
    fun setEncryption(serialNumber: String, encryption: ChannelEncryption)

    /**
     * Keyed by reader name, unlike the serial-number-keyed send and event methods.
     */
    fun readerTransportTypeState(readerName: String): Flow<TransportType?>

    fun readerPowerOnState(readerName: String): Flow<Boolean?>

    /**
     * bluetoothAddress defaults to null, so a serial number alone is enough to call this.
     */
    suspend fun disconnect(serialNumber: String, bluetoothAddress: String? = null)

    suspend fun wakeUpReader(serialNumber: String): Boolean
}
