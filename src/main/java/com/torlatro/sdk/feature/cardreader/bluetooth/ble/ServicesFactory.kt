package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattService

/**
 * mtu is passed through to each created service.
 */
internal interface ServicesFactory {
    fun create(service: BluetoothGattService, factory: CharacteristicsFactory, mtu: Int): BleService
}
