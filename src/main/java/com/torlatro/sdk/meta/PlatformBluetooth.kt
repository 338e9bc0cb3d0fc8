package com.torlatro.sdk.meta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

interface PlatformBluetooth {
    val isEnabled: Boolean

    /**
     * The remote device with this address, or null when the device has no Bluetooth or it is off.
     */
    fun device(address: String): BluetoothDevice?
}

internal object PlatformBluetoothImpl : PlatformBluetooth {
    @Suppress("DEPRECATION")
    private val adapter: BluetoothAdapter? get() = BluetoothAdapter.getDefaultAdapter()

    override val isEnabled: Boolean get() = adapter?.isEnabled == true

    override fun device(address: String): BluetoothDevice? =
        adapter?.takeIf { it.isEnabled }?.getRemoteDevice(address)
}
