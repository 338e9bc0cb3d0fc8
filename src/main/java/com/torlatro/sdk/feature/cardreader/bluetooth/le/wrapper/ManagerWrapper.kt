/*
 * Abstracts looking up a Bluetooth device by address and streaming BLE scan results filtered by
 * service UUID.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapper
import kotlinx.coroutines.flow.Flow

internal interface ManagerWrapper {
    fun getDevice(address: String): DeviceWrapper?
    fun scan(serviceUuids: Set<String>): Flow<ScanResultWrapper>
}
