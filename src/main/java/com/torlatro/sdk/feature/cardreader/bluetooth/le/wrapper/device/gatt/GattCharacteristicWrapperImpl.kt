/*
 * Adapts a platform BluetoothGattCharacteristic to the wrapper interface, converting its UUID to a
 * string once at construction and keeping the original object public.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Wrapper implementation for [BluetoothGattCharacteristic].
 */
internal class GattCharacteristicWrapperImpl(
    val characteristic: BluetoothGattCharacteristic
) : GattCharacteristicWrapper {
    override val uuid: String = characteristic.uuid.toString()
}
