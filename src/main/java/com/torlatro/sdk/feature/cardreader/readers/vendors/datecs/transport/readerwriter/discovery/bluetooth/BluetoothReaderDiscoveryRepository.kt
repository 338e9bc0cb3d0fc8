/*
 * Connects to card readers over Bluetooth LE and identifies them. Add and cancel connection
 * requests become discovery candidate events for the base discovery class. For each candidate, a
 * reader-writer is built from the candidate's address and model, the link is opened and
 * notifications are enabled. Reader info then comes from the caller, from stored readers, or from
 * the device itself. A successful result carries that info, the open reader-writer and a flow that
 * ends on disconnection; any failure disconnects the reader-writer and returns null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import android.content.Context

import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.createBluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.CroneCommandParser
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.BluetoothPowerTransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.BaseReaderDiscoveryRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidateEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryResult
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal class BluetoothReaderDiscoveryRepository(
    ioDispatcher: CoroutineDispatcher,
    private val bluetoothLe: BluetoothLe,
    private val connectionRequestsRepository: BluetoothConnectionRequestsRepository,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val croneCommandParser: CroneCommandParser,
    private val storageProvider: () -> Storage?,
) : BaseReaderDiscoveryRepository<String, BluetoothDiscoveryCandidate, BluetoothPowerTransportReaderWriter>() {
    override val tag = "BluetoothReaderDiscoveryRepository"

    companion object {
        /**
         * The one BluetoothLe instance goes to both the repository and the reader-writer factory.
         * Storage is fetched through the lambda at each lookup, so a null storage only skips the
         * stored-info step.
         */
        fun create(context: Context): BluetoothReaderDiscoveryRepository {
            val bluetoothLe = createBluetoothLe(context)
            return BluetoothReaderDiscoveryRepository(
                Dispatchers.IO,
                bluetoothLe = bluetoothLe,
                connectionRequestsRepository = BluetoothConnectionRequestsRepository.create(),
                readerWriterFactory = TransportReaderWriter.FactoryImpl(
                    bluetoothLe,
                    UsbManager.create(context)
                ),
                croneCommandParser = CroneCommandParser.FactoryImpl().create(),
            ) { Storage.storage }
        }
    }

    override fun candidateEvents(): Flow<DiscoveryCandidateEvent<String, BluetoothDiscoveryCandidate>> {
        // consumeAsFlow lets the request channel be collected only once. Add becomes Added and
        // Cancel becomes Deleted, both keyed by the same Bluetooth address, so a cancel refers to
        // the candidate added for that address.
        return connectionRequestsRepository.requests.consumeAsFlow().map { request ->
            when (request) {
                is BluetoothConnectionRequest.Add -> DiscoveryCandidateEvent.Added(
                    request.address,
                    BluetoothDiscoveryCandidate(
                        readerModel = request.readerModel,
                        bluetoothAddress = request.address
                    )
                )

                is BluetoothConnectionRequest.Cancel -> DiscoveryCandidateEvent.Deleted(request.address)
            }
        }
    }

    override suspend fun discover(
        discoveryCandidate: BluetoothDiscoveryCandidate,
        readerWriter: BluetoothPowerTransportReaderWriter,
        readerInfo: ReaderInfo?
    ): DiscoveryResult? {
        val bluetoothAddress = discoveryCandidate.bluetoothAddress
        val readerModel = discoveryCandidate.readerModel
        logger.d("Connecting to bluetooth address: $bluetoothAddress, reader model: $readerModel")
        val device = Device(bluetoothAddress)
        // The connection gets 5000 ms, and a timeout yields null. The check below therefore treats
        // a timeout and a false result alike, and short-circuiting means enableNotifications runs
        // only after a true connect.
        val connected = withTimeoutOrNull(5000) {
            bluetoothLe.connect(device)
        }
        // ensure notifications are enabled after connecting
        if (connected != true || !readerWriter.enableNotifications()) {
            logger.e("Cannot connect to bluetooth address: $bluetoothAddress")
            readerWriter.disconnect()
            return null
        }
        logger.d("Connected to bluetooth address: $bluetoothAddress, reader model: $readerModel")
        // Reader info comes from the first source that is not null: the caller's value, then the
        // stored entry whose key equals this address, then a query to the device. Only the last
        // source sends anything to the reader.
        val readerInfo = readerInfo ?: let {
            // try to get reader info from storage
            storageProvider()?.readers?.query()
                ?.find { (address) -> address == bluetoothAddress }?.second
                ?.let {
                    ReaderInfo(
                        serialNumber = it.serial,
                        readerModel = it.model,
                        readerColor = it.color,
                        bluetoothAddress = bluetoothAddress,
                        paVersionCode = it.software.softwareVersionCode,
                        firmwareVersion = it.software.firmwareVersion,
                    )
                }
        } ?: let {
            readerWriter.readCn()
            logger.d("Fetching reader info for bluetooth device: $discoveryCandidate")
            // The 10000 ms limit covers both the write and the decode, which pulls bytes through
            // repeated read calls. A timeout, a failed write or a failed decode all give null.
            withTimeoutOrNull(10000) {
                val writeSuccessful = readerWriter.write(croneCommandParser.encodeReaderInfoCommand(fetchBtAddress = false))
                if (writeSuccessful) {
                    croneCommandParser.decodeReaderInfo {
                        readerWriter.read()
                    }?.copy(bluetoothAddress = discoveryCandidate.bluetoothAddress)
                } else {
                    null
                }
            }
        }
        if (readerInfo != null) {
            // This is a cold flow, so waitUntilDisconnection starts only when a collector
            // subscribes. The flow completes without emitting once that call returns.
            val disconnectionFlow = flow<Unit> {
                bluetoothLe.waitUntilDisconnection(device)
            }
            logger.d("Got reader info from bluetooth address: $bluetoothAddress. Serial number: $readerInfo")
            return DiscoveryResult(readerInfo, readerWriter, disconnectionFlow)
        } else {
            logger.e("Could not fetch reader info from bluetooth address: $bluetoothAddress")
            // Disconnecting here keeps a connected but unidentified reader from staying open.
            readerWriter.disconnect()
            return null
        }
    }

    /**
     * The factory receives the candidate's address wrapped as a Device, together with its reader
     * model.
     */
    override suspend fun readerWriter(discoveryCandidate: BluetoothDiscoveryCandidate): BluetoothPowerTransportReaderWriter {
        return readerWriterFactory.createBluetooth(
            Device(discoveryCandidate.bluetoothAddress),
            discoveryCandidate.readerModel
        )
    }
}
