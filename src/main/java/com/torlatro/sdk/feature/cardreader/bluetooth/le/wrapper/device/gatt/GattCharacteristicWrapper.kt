/*
 * Exposes a GATT characteristic only by its UUID string.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

/**
 *  Wrapper for [BluetoothGattCharacteristic].
 */
internal interface GattCharacteristicWrapper {
    val uuid: String
}
