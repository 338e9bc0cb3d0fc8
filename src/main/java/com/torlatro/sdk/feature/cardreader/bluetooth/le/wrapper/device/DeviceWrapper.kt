/*
 * Device abstraction: suspending connect returns a GATT handle or null, and name and address
 * identify the device.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device

import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper

internal interface DeviceWrapper {
    suspend fun connect(): GattWrapper?
    fun getName(): String
    fun getAddress(): String
}
