/*
 * Provides a coroutine-based Bluetooth LE layer that keeps one cached GATT connection per device
 * and shares a single scan among all callers. Device operations go through getConnection, which,
 * under mutex, connects, discovers services, negotiates an MTU and stores the resulting Connection
 * in the connections state flow. A watcher launched for each connection removes its entry once the
 * GATT link drops. Each scan() call adds its service UUIDs to requestedScanServiceUuids when it
 * subscribes and removes them when it completes, and sharedScanFlow turns that list into restarts
 * of the underlying manager scan. Public calls run on ioDispatcher.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ScanResultWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class BluetoothLeImpl(
    private val ioDispatcher: CoroutineDispatcher,
    internal val managerWrapper: ManagerWrapper,
    private val connectionFactory: Connection.Factory,
) : BluetoothLe, CoroutineScope {

    /**
     * Every disconnect watcher launched by deleteOnDisconnect is a child of this Job.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    private val logger = Log.get("BluetoothLe")

    /**
     * mutex serializes creating, disconnecting and removing connections, and scanMutex guards the
     * read-modify-write updates of the request list.
     */
    private val mutex = Mutex()
    private val scanMutex = Mutex()

    private val connections = MutableStateFlow<Map<Device, Connection>>(mapOf())
    /**
     * A list, not a set, so requests are counted: two scans asking for UUID A add two entries, and
     * A stays requested until both finish.
     */
    internal val requestedScanServiceUuids = MutableStateFlow<List<String>>(listOf())
    /**
     * Holds the set last passed to managerWrapper.scan; the filter below reads it and
     * flatMapLatest writes it.
     */
    private var scanningServiceUuids: Set<String> = setOf()

    private val sharedScanFlow =
        requestedScanServiceUuids
            .map { it.toSet() }
            .distinctUntilChanged()
            .debounce(500) // Let request changes settle before (re)starting the scan.
            .filter { it.isEmpty() || !scanningServiceUuids.containsAll(it) }
            .flatMapLatest {
                scanningServiceUuids = it
                if (it.isNotEmpty()) {
                    logger.d("Starting scanning service uuids: $it")
                    managerWrapper.scan(it)
                } else {
                    logger.d("Stopped scanning")
                    emptyFlow()
                }
            }
            .shareIn(this, SharingStarted.Lazily)

    /**
     * Started UNDISPATCHED so it reads the just-stored connection at once. After the first false
     * connectedState it removes the entry only if it is still the same instance, so a newer
     * connection for the device is kept.
     */
    private fun GattWrapper.deleteOnDisconnect(device: Device) = launch(start = CoroutineStart.UNDISPATCHED) {
        val connection = connections.value[device]
        connectedState.first { !it }
        mutex.withLock {
            disconnect()
            if (connections.value[device] === connection) connections.value -= device
        }
    }

    /**
     * Returns the cached connection or builds one, giving null if the device is unknown, connect
     * fails, no services are found or the MTU request fails; after a successful connect, each
     * failure path disconnects the GATT first.
     */
    private suspend fun getConnection(device: Device): Connection? = mutex.withLock {
        connections.value[device]?.let { return@getConnection it }

        val deviceWrapper = managerWrapper.getDevice(device.id)
            ?: return@getConnection null

        var gattWrapper: GattWrapper? = null
        try {
            gattWrapper = deviceWrapper.connect()
                ?: return@getConnection null

            val services = gattWrapper.getServices()
            if (services.isEmpty()) {
                gattWrapper.disconnect()
                return@getConnection null
            }

            val mtu = gattWrapper.requestMtu(512) ?: run {
                gattWrapper.disconnect()
                return null
            }

            return connectionFactory.create(gattWrapper, services, mtu).also {
                connections.value += device to it
                gattWrapper.deleteOnDisconnect(device)
            }
        } catch (e: CancellationException) {
            gattWrapper?.disconnect()
            throw e
        }
    }

    private fun ScanResultWrapper.toBluetoothScanResult() =
        ScanResult(
            type = type,
            address = address,
            name = name,
            rssi = rssi,
            bluetoothClass = bluetoothClass,
            manufacturerData = manufacturerData,
            services = services,
        )

    override suspend fun connect(device: Device): Boolean = withContext(ioDispatcher) {
        getConnection(device) != null
    }

    /**
     * Removes the entry even if it is absent; the watcher then sees a different value and leaves
     * the map alone.
     */
    override suspend fun disconnect(device: Device) {
        withContext(ioDispatcher) {
            mutex.withLock {
                connections.value[device]?.disconnect()
                connections.value -= device
            }
        }
    }

    override suspend fun read(
        device: Device,
        characteristic: Characteristic
    ): ByteArray? = withContext(ioDispatcher) {
        getConnection(device)?.read(characteristic)
    }

    override fun scan(services: Set<Service>): Flow<ScanResult> {
        if (services.isEmpty()) throw IllegalArgumentException("Service set cannot be empty")
        val uuids = services.map { it.uuid }

        logger.d("Requesting scan for service uuids: $uuids")

        // All subscribers share one upstream, and each sees only results advertising at least one
        // of its own UUIDs.
        return sharedScanFlow
            .onSubscription {
                scanMutex.withLock {
                    requestedScanServiceUuids.value += uuids
                }
            }
            .filter { it.services.intersect(uuids).isNotEmpty() }
            .map { it.toBluetoothScanResult() }
            .onCompletion {
                logger.d("Deleting scanning request for service uuids: $uuids")
                // NonCancellable lets the removal run even when the collector is cancelled;
                // otherwise the UUIDs would stay requested and the scan would keep running.
                withContext(NonCancellable) {
                    scanMutex.withLock {
                        @Suppress("SimplifiableCallChain")
                        requestedScanServiceUuids.value = requestedScanServiceUuids.value.toMutableList().apply {
                            // remove drops one occurrence per UUID, so [A, A, B] minus [A] leaves
                            // [A, B] for the other scan.
                            uuids.forEach { remove(it) }
                        }
                    }
                }
            }
            .flowOn(ioDispatcher)
    }

    override suspend fun setNotificationsEnabled(
        device: Device,
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean
    ) = withContext(ioDispatcher) {
        getConnection(device)?.setNotificationsEnabled(characteristic, descriptor, enabled) ?: false
    }

    override suspend fun waitUntilDisconnection(device: Device) {
        withContext(ioDispatcher) {
            // Returns at once if the device has no connection; otherwise it waits until disconnect
            // or the watcher removes the entry.
            connections.first { !it.containsKey(device) }
        }
    }

    override suspend fun write(
        device: Device,
        characteristic: Characteristic,
        data: ByteArray
    ): Boolean = withContext(ioDispatcher) {
        // Returns false when no connection can be obtained.
        getConnection(device)?.write(characteristic, data) ?: false
    }
}
