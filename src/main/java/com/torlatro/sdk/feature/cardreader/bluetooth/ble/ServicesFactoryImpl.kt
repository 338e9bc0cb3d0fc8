package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattService

internal class ServicesFactoryImpl : ServicesFactory {
    /**
     * A new BleServiceImpl on every call; nothing is cached.
     */
    override fun create(service: BluetoothGattService, factory: CharacteristicsFactory, mtu: Int): BleService {
        return BleServiceImpl(service, factory, mtu)
    }
}
