/*
 * Turns the asynchronous BluetoothGattCallback events into suspend calls. Each get…Result call
 * runs a start action under one mutex, then suspends until the matching callback posts into a
 * one-slot channel. Characteristic notifications are queued per characteristic UUID in unbounded
 * channels, which are rebuilt on each service discovery. A broadcast receiver registered at
 * construction clears the connected flag when the adapter turns off. close() unregisters it and
 * closes every channel once, so pending and later waits resolve to null or false.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Gatt callback wrapper.
 */
internal class GattCallbackWrapper(
    private val context: Context
) : BluetoothGattCallback() {

    private val logger = Log["GattWrapper[Callback]"]
    /**
     * Held from the start action until the callback result arrives, so operations never overlap
     * and one caller cannot take another's result.
     */
    private val mutex = Mutex()
    /**
     * Each channel carries the status of one callback kind, except mtuResult, which carries the
     * negotiated MTU.
     */
    private val connectDisconnectResult = createSingleIntChannel()
    private val discoverServicesResult = createSingleIntChannel()
    private val mtuResult = createSingleIntChannel()
    private val characteristicReadResult = createSingleIntChannel()
    private val writeCharacteristicResult = createSingleIntChannel()
    private val writeDescriptorResult = createSingleIntChannel()
    /**
     * Written by onConnectionStateChange and reset to false when the adapter turns off.
     */
    private val connectedState = MutableStateFlow(false)
    private var isClosed = false

    /**
     * Swapped whole by onServicesDiscovered on the callback thread and read by coroutines
     * elsewhere, so the reference must be visible across threads.
     */
    @Volatile
    private var characteristicChanges: Map<String, Channel<ByteArray>> = emptyMap()

    /**
     * Closing lets coroutines suspended in getCharacteristicChange finish with null instead of
     * waiting on a channel that is no longer in the map.
     */
    private fun closeCharacteristicChanges() {
        characteristicChanges.forEach {
            it.value.close()
        }
    }

    /**
     * Capacity 1 with DROP_OLDEST means trySend on an open channel never fails and only the newest
     * value is kept: statuses 0 then 133 leave only 133.
     */
    private fun createSingleIntChannel() = Channel<Int>(1, BufferOverflow.DROP_OLDEST)

    /**
     * Only off transitions change the flag; it becomes true again only through a connection
     * callback.
     */
    private fun onBluetoothStateIsChanged(state: Int) {
        when (state) {
            BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                logger.d("Bluetooth is turning/turned off")
                connectedState.value = false
            }
        }
    }

    private fun registerBluetoothStateReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(bluetoothStateReceiver, intentFilter)
    }

    private fun unRegisterBluetoothStateReceiver() {
        context.unregisterReceiver(bluetoothStateReceiver)
    }

    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra defaults to STATE_ON, which leaves the flag unchanged.
                    val state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_ON
                    )
                    onBluetoothStateIsChanged(state)
                }
            }
        }
    }

    /**
     * Stays registered for the object's lifetime, so close() must run to unregister it.
     */
    init {
        registerBluetoothStateReceiver()
    }

    /**
     * True only when the callback status equals GATT_SUCCESS; a refused start, a closed channel or
     * any other status gives false.
     */
    private suspend fun waitForGattOperation(channel: Channel<Int>, action: () -> Boolean): Boolean {
        return waitForGattOperationValue(channel, action) == BluetoothGatt.GATT_SUCCESS
    }

    private suspend fun <T> waitForGattOperationValue(channel: Channel<T>, action: () -> Boolean): T? {
        // One GATT operation at a time; close() does not take this lock, so it can end a waiting
        // operation by closing its channel.
        return mutex.withLock {
            channel.tryReceive() // remove a stale previous value from the channel
            // A false return means the operation was not started, so no callback is awaited and
            // the result is null.
            if (action()) {
                // On a closed channel receiveCatching yields a failure, and getOrNull turns it
                // into null instead of throwing.
                channel.receiveCatching().getOrNull()
            } else {
                null
            }
        }
    }

    /**
     * NonCancellable lets cleanup finish even when the caller is cancelled. The isClosed check
     * makes repeat calls no-ops, avoiding a second unregisterReceiver, which throws
     * IllegalArgumentException.
     */
    suspend fun close() {
        withContext(NonCancellable) {
            synchronized(this@GattCallbackWrapper) {
                if (!isClosed) {
                    logger.d("Closing")
                    unRegisterBluetoothStateReceiver()
                    connectDisconnectResult.close()
                    discoverServicesResult.close()
                    mtuResult.close()
                    characteristicReadResult.close()
                    writeCharacteristicResult.close()
                    writeDescriptorResult.close()
                    closeCharacteristicChanges()
                    isClosed = true
                }
            }
        }
    }

    /**
     * Returns null for a UUID missing from the latest discovery or a closed channel; otherwise
     * suspends for the next notification, in arrival order. It does not take the mutex.
     */
    suspend fun getCharacteristicChange(characteristicUuid: String): ByteArray? {
        val characteristicChannel = characteristicChanges[characteristicUuid]
        return characteristicChannel?.receiveCatching()?.getOrNull()
    }

    suspend fun getCharacteristicReadResult(action: () -> Boolean) =
        waitForGattOperation(characteristicReadResult, action)

    suspend fun getConnectDisconnectResult(action: () -> Boolean) =
        waitForGattOperation(connectDisconnectResult, action)

    fun getConnectedState() = connectedState

    suspend fun getDiscoverServicesResult(action: () -> Boolean) =
        waitForGattOperation(discoverServicesResult, action)

    /**
     * Yields the MTU value rather than a status, or null if the request was not started.
     */
    suspend fun getRequestMtuResult(action: () -> Boolean) =
        waitForGattOperationValue(mtuResult, action)

    suspend fun getWriteCharacteristicResult(action: () -> Boolean) =
        waitForGattOperation(writeCharacteristicResult, action)

    suspend fun getWriteDescriptorResult(action: () -> Boolean) =
        waitForGattOperation(writeDescriptorResult, action)

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        logger.d("onCharacteristicChanged for ${characteristic.uuid} value: ${value.toHexString()}")
        // Empty notifications are dropped; trySend to an unlimited open channel always succeeds.
        if (value.isNotEmpty()) {
            characteristicChanges[characteristic.uuid.toString()]?.trySend(value)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        logger.d("onCharacteristicRead for ${characteristic.uuid}, status: $status, value: ${value.toHexString()}")
        // Only the status is forwarded; the read bytes are logged but not delivered.
        characteristicReadResult.trySend(status)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        logger.d("onCharacteristicWrite, status: $status")
        writeCharacteristicResult.trySend(status)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        logger.d("Connection state changed. Status: $status, new state: $newState")
        // Any state other than connected counts as disconnected; the flag is set before the status
        // is posted, so a resumed waiter sees it.
        connectedState.value = newState == BluetoothProfile.STATE_CONNECTED
        connectDisconnectResult.trySend(status)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        logger.d("onDescriptorWrite, status: $status")
        writeDescriptorResult.trySend(status)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        logger.d("onMtuChanged, mtu: $mtu, status: $status")
        // The status is ignored, so a waiter gets the MTU even from a failed request.
        mtuResult.trySend(mtu)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        logger.d("onServicesDiscovered, status: $status")
        // Old channels are closed first so readers of the previous map end with null.
        closeCharacteristicChanges()
        // A null gatt gives an empty map; characteristics sharing a UUID across services share one
        // channel. The map is in place before the status wakes the waiter.
        characteristicChanges = gatt?.services?.flatMap { service ->
            service.characteristics.map {
                it.uuid.toString()
            }
        }?.associateWith {
            Channel<ByteArray>(Channel.UNLIMITED)
        } ?: emptyMap()
        discoverServicesResult.trySend(status)
    }

    @Deprecated("Deprecated in Java", ReplaceWith("onCharacteristicRead"))
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        logger.d("onCharacteristicRead deprecated ${characteristic?.uuid}")
        characteristicReadResult.trySend(status)
    }

    @Deprecated("Deprecated in Java", ReplaceWith("onCharacteristicChanged"))
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        logger.d("onCharacteristicChanged deprecated ${characteristic?.uuid}")
        // This older callback reads the bytes from the characteristic object instead of a
        // parameter.
        characteristic?.value?.takeIf {
            it.isNotEmpty()
        }?.let {
            characteristicChanges[characteristic.uuid.toString()]?.trySend(it)
        }
    }
}
