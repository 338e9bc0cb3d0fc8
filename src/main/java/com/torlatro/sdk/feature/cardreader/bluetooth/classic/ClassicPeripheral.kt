/*
 * Gives a classic device's SDP service UUIDs as services. Reading services checks that the adapter
 * is on and the device bonded. It then uses the UUIDs the device already has, or starts an SDP
 * fetch and waits up to 10 seconds for onServicesDiscovered. Each UUID's Service is built once and
 * cached, so repeated reads return the same objects. A lost link closes every cached
 * characteristic, and bonding goes through the ConnectionLock made in create.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.meta.PlatformBluetooth
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A device reached over a classic (RFCOMM) link: the services are its SDP records, each with one
 * stream characteristic of the same UUID.
 */
internal class ClassicPeripheral private constructor(
    private val platformBluetooth: PlatformBluetooth,
    private val device: BluetoothDevice,
    private val serviceFactory: ServiceFactory,
    private val lock: ConnectionLock,
) : Peripheral {
    /**
     * Guarded by this instance's monitor; entries are never removed, so a characteristic closed by
     * a lost link reconnects on its next use.
     */
    private val serviceCache = mutableMapOf<UUID, Service>()

    @Volatile
    private var servicesDiscovered = CountDownLatch(1)

    override val address: String = device.address

    /**
     * @throws DeviceIsNotBondedException when the device is not bonded
     */
    override val services: List<Service>
        get() {
            if (!platformBluetooth.isEnabled) throw IOException("Bluetooth is disabled")
            if (device.bondState != BluetoothDevice.BOND_BONDED) throw DeviceIsNotBondedException(address)
            val uuids = device.uuids ?: discoverServices()
            return synchronized(this) { uuids.map { serviceCache.getOrPut(it.uuid) { serviceFactory.create(it.uuid) } } }
        }

    private fun discoverServices(): Array<android.os.ParcelUuid> {
        servicesDiscovered = CountDownLatch(1)
        device.fetchUuidsWithSdp()
        // The await result is ignored: on timeout, whatever UUIDs the device then has are used, or
        // none, giving an empty list rather than an error.
        servicesDiscovered.await(SDP_TIMEOUT_SEC, TimeUnit.SECONDS)
        return device.uuids ?: emptyArray()
    }

    fun bond(timeout: Long, timeUnit: TimeUnit): BondResult = lock.bond(device, timeout, timeUnit)

    /**
     * A lost link closes the open streams, so their readers fail.
     */
    fun onLinkStateChanged(state: Int) {
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // Characteristics are collected under the lock but closed outside it.
            synchronized(this) { serviceCache.values.flatMap(Service::characteristics) }.forEach(Characteristic::close)
        }
    }

    fun onServicesDiscovered() {
        // Releases only the latch current at that moment.
        servicesDiscovered.countDown()
    }

    companion object {
        fun create(
            controller: BluetoothController,
            platformBluetooth: PlatformBluetooth,
            device: BluetoothDevice,
            serviceFactory: ServiceFactory,
        ) = ClassicPeripheral(platformBluetooth, device, serviceFactory, ConnectionLock.create(device.address, controller))
    }
}

private const val SDP_TIMEOUT_SEC = 10L

/**
 * A subtype of IOException, so callers catching IOException catch this too.
 */
class DeviceIsNotBondedException(address: String) : IOException("$address is not bonded")
