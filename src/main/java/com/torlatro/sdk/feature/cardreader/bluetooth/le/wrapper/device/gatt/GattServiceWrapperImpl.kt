/*
 * Adapts a platform BluetoothGattService; the UUID string is fixed at construction, while each
 * getCharacteristics call builds new wrappers from the service's current characteristic list.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.bluetooth.BluetoothGattService

internal class GattServiceWrapperImpl(private val service: BluetoothGattService) : GattServiceWrapper {
    override fun getCharacteristics(): List<GattCharacteristicWrapper> = service.characteristics.map {
        GattCharacteristicWrapperImpl(it)
    }

    override val uuid: String = service.uuid.toString()
}
