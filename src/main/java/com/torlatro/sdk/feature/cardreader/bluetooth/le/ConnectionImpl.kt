/*
 * Adapts a GattWrapper to Connection by indexing its services and their characteristics by UUID
 * once, at construction, and resolving each Characteristic through that index before delegating to
 * the wrapper. A UUID missing from the index makes the call return false or null without touching
 * the gatt.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattCharacteristicWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattServiceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper

internal class ConnectionImpl(
    private val gattWrapper: GattWrapper,
    serviceWrapperList: List<GattServiceWrapper>,
    override val mtu: Int
) : Connection {

    /**
     * associateBy keeps the last wrapper for a repeated UUID, while key order follows each UUID's
     * first appearance.
     */
    private val serviceWrappers = serviceWrapperList.associateBy { it.uuid }

    /**
     * Merges the characteristics of all services into one map, so a characteristic UUID present in
     * two services resolves to the last one listed.
     */
    private val characteristicWrappers = serviceWrappers.values.map { gattServiceWrapper -> gattServiceWrapper.getCharacteristics() }.flatten().associateBy { it.uuid }

    /**
     * Exposes only service UUIDs, in the key order of serviceWrappers.
     */
    override val services = serviceWrappers.keys.map { Service(it) }

    override suspend fun disconnect() {
        gattWrapper.disconnect()
    }

    override suspend fun setNotificationsEnabled(
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean,
    ): Boolean {
        val characteristicWrapper = characteristicWrappers[characteristic.uuid] ?: return false
        return gattWrapper.setNotificationsEnabled(characteristicWrapper, descriptor.uuid, enabled)
    }

    /**
     * With mtu 23 each piece is 20 bytes, so 45 bytes go out as 20, 20 and 5; all stops at the
     * first failed write, leaving later pieces unsent, and empty data sends nothing and returns
     * true. mtu must exceed 3, otherwise chunked throws IllegalArgumentException.
     */
    override suspend fun write(characteristic: Characteristic, data: ByteArray): Boolean {
        val characteristicWrapper = characteristicWrappers[characteristic.uuid] ?: return false
        // Each chunk leaves 3 bytes of the MTU for the ATT header
        return data
            .asSequence()
            .chunked(mtu - 3)
            .map(List<Byte>::toByteArray)
            .all { gattWrapper.write(characteristicWrapper, it) }
    }

    override suspend fun read(characteristic: Characteristic): ByteArray? {
        val characteristicWrapper = characteristicWrappers[characteristic.uuid] ?: return null
        return gattWrapper.read(characteristicWrapper)
    }
}
