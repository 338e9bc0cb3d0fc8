/*
 * Wraps an Android BluetoothGatt so that each GATT operation becomes a suspend call. Most methods
 * pass a lambda that starts the platform request to the callback wrapper, which returns the result
 * the matching asynchronous callback delivers. Disconnection shares connection state with that
 * callback wrapper and runs under a mutex with a closed flag, so teardown happens at most once.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.io.toHexString
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class GattWrapperImpl(
    private val gatt: BluetoothGatt,
    private val callback: GattCallbackWrapper
) : GattWrapper {
    /**
     * Set only after the whole teardown, including the pause, has finished; once true, disconnect
     * does nothing.
     */
    private var closed = false

    private val logger = Log["GattWrapper"]

    private val mutex = Mutex()

    override val connectedState: StateFlow<Boolean>
        get() = callback.getConnectedState()

    override suspend fun disconnect() {
        // NonCancellable lets teardown finish even if the caller is cancelled, so a cancelled call
        // cannot leave the gatt disconnected but still open.
        withContext(NonCancellable) {
            mutex.withLock {
                if (!closed) {
                    logger.d("Disconnecting")
                    gatt.disconnect()
                    // Suspends until the callback reports the link as down, or at most 5000 ms,
                    // so close normally runs after the platform has confirmed the disconnect.
                    withTimeoutOrNull(5000) {
                        callback.getConnectedState().first { connected -> !connected }
                    }
                    gatt.close()
                    callback.close()
                    // The 2000 ms pause runs while the mutex is held, so a concurrent disconnect
                    // waits for it and then sees closed as true.
                    delay(2000)
                    closed = true
                }
            }
        }
    }

    /**
     * Returns an empty list both when discovery reports failure and when it does not finish within
     * 5000 ms, so callers cannot tell these cases apart.
     */
    override suspend fun getServices(): List<GattServiceWrapper> = withTimeoutOrNull(5000) {
        logger.d("Requesting services")

        if (callback.getDiscoverServicesResult(gatt::discoverServices))
            gatt.services.map { GattServiceWrapperImpl(it) }
        else emptyList()
    } ?: emptyList()

    /**
     * Issues no read request; it returns whatever the callback yields for this characteristic's
     * uuid.
     */
    override suspend fun read(characteristic: GattCharacteristicWrapper): ByteArray? =
        callback.getCharacteristicChange(characteristic.uuid)

    override suspend fun requestMtu(size: Int): Int? {
        logger.d("Requesting mtu $size")
        return callback.getRequestMtuResult { gatt.requestMtu(size) }
    }

    override suspend fun setNotificationsEnabled(
        characteristic: GattCharacteristicWrapper,
        descriptorUuid: String,
        enable: Boolean
    ): Boolean {
        logger.d("Setting notifications enabled $enable to $descriptorUuid")

        // Only GattCharacteristicWrapperImpl is accepted here; any other implementation throws
        // ClassCastException.
        val char = (characteristic as GattCharacteristicWrapperImpl).characteristic
        // If no descriptor matches, false is returned before the notification state is touched.
        val descriptor = char.descriptors.find { it.uuid == UUID.fromString(descriptorUuid) }
            ?: return false

        if (!gatt.setCharacteristicNotification(char, enable)) {
            return false
        }

        if (!callback.getWriteDescriptorResult {
                val value = if (enable) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                // On API 33 and above, the status code is turned into a Boolean; older versions
                // put the value on the descriptor before the write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
                } else {
                    descriptor.value = value
                    gatt.writeDescriptor(descriptor)
                }
            }) {
            logger.e("Cannot enable notifications for ${characteristic.uuid}")
            return false
        }

        // Indicate-capable characteristics stop here; all others also need a read request to
        // succeed.
        if ((char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
            return true

        if (!callback.getCharacteristicReadResult {
                gatt.readCharacteristic(char)
            }) {
            logger.e("Cannot request read characteristic for ${characteristic.uuid}")
            return false
        }

        return true
    }

    override suspend fun write(characteristic: GattCharacteristicWrapper, data: ByteArray): Boolean {
        logger.d("Writing data to ${characteristic.uuid}, data: ${data.toHexString()}")

        val char = (characteristic as GattCharacteristicWrapperImpl).characteristic

        // Always writes without response; the Boolean comes from the callback's write result.
        return callback.getWriteCharacteristicResult {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(
                    char,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                char.value = data
                gatt.writeCharacteristic(char)
            }
        }
    }
}
