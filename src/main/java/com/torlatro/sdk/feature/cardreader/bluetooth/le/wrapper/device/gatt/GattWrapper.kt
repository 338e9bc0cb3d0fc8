/*
 * Declares a suspending interface over a GATT connection: a StateFlow of connection status, MTU
 * negotiation, service listing, characteristic reads and writes, toggling notifications through a
 * descriptor, and disconnecting.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import kotlinx.coroutines.flow.StateFlow

private const val TIMEOUT_SERVICE_DISCOVERY = 5000L

internal interface GattWrapper {
    val connectedState: StateFlow<Boolean>
    suspend fun requestMtu(size: Int): Int?
    suspend fun getServices(): List<GattServiceWrapper>
    suspend fun read(characteristic: GattCharacteristicWrapper): ByteArray?
    suspend fun write(characteristic: GattCharacteristicWrapper, data: ByteArray): Boolean
    suspend fun setNotificationsEnabled(
        characteristic: GattCharacteristicWrapper,
        descriptorUuid: String,
        enable: Boolean
    ): Boolean

    suspend fun disconnect()
}
