package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.IOException
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask

/**
 * Both values are in seconds: 5 s to connect GATT, 40 s to scan.
 */
private const val GATT_CONNECTION_TIMEOUT_SEC = 5L

private const val SCAN_WAIT_TIME_SEC = 40L

/**
 * A Bluetooth LE device. Its services are found on first use: the device must first be seen
 * advertising, then the GATT link is opened and its services discovered.
 */
internal class BlePeripheral private constructor(
    private val scanner: BluetoothScannerHelper,
    private val connection: GattConnectionImpl,
    override val address: String,
) : Peripheral {
    private var discovered: List<BleService>? = null

    override val services: List<Service>
        @Synchronized get() = discovered ?: discover().also { discovered = it }

    private fun discover(): List<BleService> {
        val scan = scanner.newScanner(ScannerSettings.Builder(ScannerType.LowEnergy).address(address).build())
        val timeout = Timer().apply { schedule(timerTask { scan.close() }, TimeUnit.SECONDS.toMillis(SCAN_WAIT_TIME_SEC)) }
        try {
            while ((scan.next() ?: throw IOException("$address not found")).type != ScanEventType.DeviceFound) continue
        } finally {
            timeout.cancel()
            scan.close()
        }
        val factory = CharacteristicsFactoryImpl(connection, BuffersFactory)
        return connection.connect(GATT_CONNECTION_TIMEOUT_SEC).map { ServicesFactoryImpl().create(it, factory, connection.mtu) }
    }

    companion object {
        fun create(
            context: Context,
            controller: BluetoothController,
            scanner: BluetoothScannerHelper,
            lock: ConnectionLock,
            device: BluetoothDevice,
            requestBigMtu: Boolean,
        ): BlePeripheral = BlePeripheral(scanner, GattConnectionImpl(context, device, lock, requestBigMtu), device.address)
    }
}
