/*
 * Describes one open GATT link to a device: the services it exposes, the MTU that sizes its
 * writes, and the characteristic operations run over it. The nested Factory turns a GattWrapper,
 * its service wrappers and an MTU into a Connection, and FactoryImpl does this by building a
 * ConnectionImpl.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattServiceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper

internal interface Connection {

    val services: List<Service>
    /**
     * Packet size in bytes for this link; ConnectionImpl splits every write into pieces of mtu
     * minus 3 bytes.
     */
    val mtu: Int

    suspend fun disconnect()

    suspend fun setNotificationsEnabled(
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean,
    ): Boolean

    suspend fun write(characteristic: Characteristic, data: ByteArray): Boolean

    suspend fun read(characteristic: Characteristic): ByteArray?

    interface Factory {

        // Receives the gatt together with the service wrappers and MTU that the new Connection
        // indexes and uses for all later calls.
        fun create(
            gatt: GattWrapper,
            services: List<GattServiceWrapper>,
            mtu: Int,
        ): Connection
    }

    class FactoryImpl : Factory {

        override fun create(
            gatt: GattWrapper,
            services: List<GattServiceWrapper>,
            mtu: Int,
        ): Connection = ConnectionImpl(
            gatt,
            services,
            mtu
        )
    }
}
