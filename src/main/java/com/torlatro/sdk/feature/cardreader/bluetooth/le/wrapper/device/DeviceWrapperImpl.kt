/*
 * Adapts an Android BluetoothDevice to DeviceWrapper. Connect opens an LE GATT link with a new
 * callback wrapper and suspends until that callback reports a result. On success it passes both
 * objects to GattWrapperImpl. Otherwise it releases them and returns null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattCallbackWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapperImpl
import java.util.concurrent.CancellationException

internal class DeviceWrapperImpl(
    private val context: Context,
    private val device: BluetoothDevice
) : DeviceWrapper {
    override suspend fun connect(): GattWrapper? {
        val gattCallback = GattCallbackWrapper(context)
        // Because autoConnect is false, this is a direct attempt over LE transport, and a null
        // result means no GATT object was created.
        val gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (gatt != null) {
            return try {
                val connected = gattCallback.getConnectDisconnectResult { true }
                if (!connected) {
                    gattCallback.close()
                    gatt.disconnect()
                    gatt.close()
                    null
                } else {
                    GattWrapperImpl(gatt, gattCallback)
                }
            } catch (e: CancellationException) {
                gattCallback.close()
                gatt.disconnect()
                gatt.close()
                throw e
            }
        } else {
            gattCallback.close()
            return null
        }
    }

    @SuppressLint("MissingPermission")
    override fun getName(): String = device.name.orEmpty()

    override fun getAddress(): String = device.address
}
