/*
 * Keeps one ReaderTransport per connected reader, keyed by serial number, and routes commands,
 * events and state queries to it. The transports flow follows the connection map of
 * transportReaderWriterRepository: transports whose connection vanished or got a new id are
 * closed, the rest are reused, and the factory builds any missing ones. The public connections map
 * is derived from that flow. Most calls read transports.value once and return null or false for an
 * unknown serial, while the waiting calls collect the flow until a condition holds. Bluetooth
 * connect and cancel requests go out through the requests channel of
 * bluetoothConnectionRequestsRepository before the flow is watched.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderTransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth.BluetoothConnectionRequestsRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex

internal class ReaderTransportRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    private val transportReaderWriterRepository: TransportReaderWriterRepository,
    private val readerTransportFactory: ReaderTransport.Factory,
    private val bluetoothConnectionRequestsRepository: BluetoothConnectionRequestsRepository,
) : ReaderTransportRepository, CoroutineScope {
    /**
     * The class is its own scope, and the eager stateIn collectors below run in it until this Job
     * is cancelled.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    private val logger = Log.get("ReaderTransportRepository")

    private val mutex = Mutex()

    // Closes transports whose connection has changed and keeps or creates one transport per connection
    private val transports: StateFlow<Map<String, ReaderTransport>> = transportReaderWriterRepository.connections
        .runningFold(mapOf<String, ReaderTransport>()) { currentTransports, connections ->
            val closedTransports = currentTransports.filter { (serialNumber, transport) ->
                connections[serialNumber]?.id != transport.readerConnection.id
            }.onEach { (_, transport) ->
                transport.close()
            }
            // Example: current {A:id1, B:id2} and connections {A:id1, C:id3} closes B, keeps A and
            // creates C; if A instead arrived as id4, A would be closed and rebuilt.
            val openTransports = currentTransports.minus(closedTransports.keys)
            // Keys come only from connections, so the result never holds a serial that has no
            // current connection.
            connections.mapValues { (serialNumber, connection) ->
                openTransports[serialNumber] ?: readerTransportFactory.create(connection)
            }
        }.stateIn(scope = this, started = SharingStarted.Eagerly, initialValue = mapOf())

    /**
     * Starts as an empty map and changes only when transports emits.
     */
    override val connections: StateFlow<Map<String, ReaderConnection>> =
        transports.map { transports ->
            transports.mapValues { (_, transport) -> transport.readerConnection }
        }.stateIn(scope = this, started = SharingStarted.Eagerly, initialValue = mapOf())

    /**
     * A device counts whether it is attached directly as Usb or through a Dock.
     */
    private fun List<ReaderTransportType>.containsUsbDevice(usbDevice: UsbDevice) =
        contains(ReaderTransportType.Usb(usbDevice)) || contains(ReaderTransportType.Dock(usbDevice))

    /**
     * Matches by suffix, so readerName only needs to be the tail of the serial; if several serials
     * match, the map's iteration order decides, and null is emitted when none match.
     */
    private fun transportWithReaderInfoByName(readerName: String) = transports.map { transports ->
        transports.keys.firstOrNull { serialNumber: String -> serialNumber.endsWith(readerName) }
            ?.let { serialNumber -> transports[serialNumber] }
    }

    /**
     * Suspends until the serial's entry disappears or carries a different connection id. A
     * StateFlow never completes, so takeWhile is what ends the collection. Returns the active
     * transport type from the last matching emission, or null if the first check already failed.
     */
    private suspend fun waitUntilDisconnectionInternal(
        serialNumber: String,
        connectionId: String,
    ): TransportType? {
        var activeTransportType: TransportType? = null
        transports.takeWhile { transports ->
            transports[serialNumber]?.readerConnection?.id == connectionId
        }.onEach { transports ->
            activeTransportType = transports[serialNumber]?.readerConnection?.activeTransportType()
        }.collect()
        return activeTransportType
    }

    override suspend fun disconnect(serialNumber: String, bluetoothAddress: String?) {
        // The Cancel request is sent whenever an address is given, even when no transport exists
        // for the serial.
        bluetoothAddress?.let { address ->
            bluetoothConnectionRequestsRepository.requests.send(BluetoothConnectionRequest.Cancel(address))
        }
        // The id is read before disconnecting, so the wait compares against the connection being
        // torn down and not a later one.
        transports.value[serialNumber]?.readerConnection?.id?.let { id: String ->
            transportReaderWriterRepository.disconnect(serialNumber)
            waitUntilDisconnectionInternal(serialNumber, id)
        }
    }

    /**
     * Null when the serial has no transport.
     */
    override fun events(serialNumber: String): ReceiveChannel<CroneCommand>? =
        transports.value[serialNumber]?.events

    override suspend fun findReaderWithConnectionByDevice(usbDevice: UsbDevice): ReaderConnection? =
        withTimeoutOrNull(timeMillis = 10_000) {
            // transformLatest restarts on every change to transports, merging each connection's
            // transportTypes flow paired with that connection; the first pair whose list contains
            // the device supplies the result.
            transports.map { it.values }
                .transformLatest { transports ->
                    emitAll(
                        transports.map { transport ->
                            transport.readerConnection.transportTypes.map { activeConnections -> transport.readerConnection to activeConnections }
                        }.merge()
                    )
                }.firstOrNull { (_, activeConnections) ->
                    activeConnections.containsUsbDevice(usbDevice)
                }?.first
        }

    /**
     * Emits null while no reader matches; distinctUntilChanged drops repeats, including repeated
     * nulls across transport changes.
     */
    override fun readerPowerOnState(readerName: String): Flow<Boolean?> =
        transportWithReaderInfoByName(readerName)
            .transformLatest { readerStateReceiver ->
                val readerStateFlow = readerStateReceiver?.poweredOn ?: flowOf(null)
                emitAll(readerStateFlow)
            }.distinctUntilChanged()

    override fun readerTransportTypeState(readerName: String): Flow<TransportType?> =
        transportWithReaderInfoByName(readerName)
            .transformLatest { emitAll(it?.readerConnection?.activeTransportTypeFlow() ?: emptyFlow()) }

    override suspend fun sendCommand(
        serialNumber: String,
        command: CroneCommand,
    ): Send? = transports.value[serialNumber]?.send(command)

    override suspend fun sendCommandWithoutResponse(
        serialNumber: String,
        command: CroneCommand,
    ): SendWithoutResponse? = transports.value[serialNumber]?.sendWithoutResponse(command)

    override fun setEncryption(
        serialNumber: String,
        encryption: ChannelEncryption,
    ) {
        // Does nothing for an unknown serial.
        transports.value[serialNumber]?.setEncryption(encryption)
    }

    override suspend fun waitUntilConnection(
        bluetoothAddress: String,
        readerName: String,
        readerModel: ReaderModel,
    ): ReaderInfo {
        // The send suspends if the channel cannot accept the request right away.
        bluetoothConnectionRequestsRepository.requests.send(
            BluetoothConnectionRequest.Add(
                bluetoothAddress,
                readerModel
            )
        )
        // Waits with no timeout for the first matching transport whose connection info is
        // non-null.
        return transportWithReaderInfoByName(readerName)
            .mapNotNull { it?.readerConnection?.info }
            .first()
    }

    /**
     * Returns null both for an unknown serial and when the transport had no active type at its
     * last state.
     */
    override suspend fun waitUntilDisconnection(serialNumber: String): TransportType? =
        transports.value[serialNumber]?.let { transport ->
            waitUntilDisconnectionInternal(serialNumber, transport.readerConnection.id)
        }

    /**
     * False for an unknown serial as well as when the wake-up fails.
     */
    override suspend fun wakeUpReader(serialNumber: String): Boolean =
        transports.value[serialNumber]?.wakeUp() ?: false
}
