/*
 * Describes a GATT service by its UUID string and its wrapped characteristics.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

/**
 * Wrapper for [BluetoothGattService].
 */
internal interface GattServiceWrapper {
    val uuid: String
    fun getCharacteristics(): List<GattCharacteristicWrapper>
}
