/*
 * Turns the system's Bluetooth broadcasts into calls on one BluetoothBroadcastsCallbacks object.
 * register stores the callbacks and then registers for adapter state, bonding, discovery, ACL link
 * and UUID actions. unregister removes the registration and then clears the callbacks. onReceive
 * reads the callbacks once and maps each action to one callback, dropping any device-based action
 * whose intent carries no device.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * What the system broadcasts about Bluetooth, as the controller needs it.
 */
internal interface BluetoothBroadcastsCallbacks {
    fun onBluetoothTurningOff()
    fun onBluetoothTurningOn()
    fun onBondStateChanged(address: String, bondState: Int)
    fun onDeviceFound(device: BluetoothDevice, name: String, rssi: Short?)
    fun onLinkStateChanged(address: String, state: Int)
    fun onScanFinished()
    fun onServicesDiscovered(address: String)
}

/**
 * Receives the adapter, bonding, discovery and link broadcasts while registered. Link states are
 * passed on as BluetoothProfile STATE_CONNECTED / STATE_DISCONNECTED.
 */
internal class BluetoothBroadcastsReceiver : BroadcastReceiver() {
    /**
     * Written by register/unregister and read by onReceive, which copies it to a local once so a
     * concurrent unregister cannot null it mid-dispatch.
     */
    @Volatile
    private var callbacks: BluetoothBroadcastsCallbacks? = null

    fun register(context: Context, callbacks: BluetoothBroadcastsCallbacks) {
        // Set before registering so the first delivered broadcast finds them.
        this.callbacks = callbacks
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_UUID)
        }
        // RECEIVER_NOT_EXPORTED: only the system and this app can deliver to it.
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(this)
        // Cleared after unregistering, so broadcasts already queued hit the null check in
        // onReceive and are dropped.
        callbacks = null
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val callbacks = callbacks ?: return
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        when (intent.action) {
            // A missing state extra defaults to ERROR and matches no branch; TURNING_ON is
            // ignored, while TURNING_OFF and OFF both report turning off, so one power-down can
            // call it twice.
            BluetoothAdapter.ACTION_STATE_CHANGED -> when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> callbacks.onBluetoothTurningOn()
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> callbacks.onBluetoothTurningOff()
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> device?.let {
                callbacks.onBondStateChanged(it.address, intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR))
            }
            BluetoothDevice.ACTION_FOUND -> device?.let {
                // Short.MIN_VALUE marks a missing RSSI and becomes null, so a real reading of
                // exactly that value would be reported as null too.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).takeIf { rssi -> rssi != Short.MIN_VALUE }
                // A missing name is passed as an empty string, never null.
                callbacks.onDeviceFound(it, intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: "", rssi)
            }
            // Not tied to a device, so it fires even when EXTRA_DEVICE is absent.
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> callbacks.onScanFinished()
            // ACL broadcasts have no state extra, so the action itself is mapped to a
            // BluetoothProfile link state.
            BluetoothDevice.ACTION_ACL_CONNECTED -> device?.let { callbacks.onLinkStateChanged(it.address, android.bluetooth.BluetoothProfile.STATE_CONNECTED) }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> device?.let { callbacks.onLinkStateChanged(it.address, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) }
            // Only the address is passed on; listeners read the fetched UUIDs from the device
            // itself, as ClassicPeripheral does through device.uuids.
            BluetoothDevice.ACTION_UUID -> device?.let { callbacks.onServicesDiscovered(it.address) }
        }
    }
}
