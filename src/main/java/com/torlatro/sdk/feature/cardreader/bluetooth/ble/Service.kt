package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE

private const val CHARACTERISTIC_READ_NOTIFY = PROPERTY_READ or PROPERTY_NOTIFY

private const val CHARACTERISTIC_READ_WRITE = PROPERTY_READ or PROPERTY_WRITE

private const val CHARACTERISTIC_READ_WRITE_NOTIFY = PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY

/**
 * True only when every bit of flags is set: 0x1A against READ|NOTIFY (0x12) is true, 0x02 is
 * false.
 */
internal fun Int.isSet(flags: Int) = (this and flags) == flags
