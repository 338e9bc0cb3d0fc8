/*
 * Groups the service UUID and four characteristic UUIDs that one transport needs, with V2 and V3
 * as the two fixed sets, so BluetoothTransportReaderWriter can pick characteristics by role
 * without knowing which set it got.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import java.util.UUID

sealed interface BluetoothUUIDs {
    val serviceUUID: UUID
    val rxCharacteristicUUID: UUID
    val txCharacteristicUUID: UUID
    val cnCharacteristicUUID: UUID
    val pwCharacteristicUUID: UUID


    /**
     * Each object is a singleton whose values come from top-level constants, so choosing V2 or V3
     * swaps all five UUIDs together.
     */
    object V2 : BluetoothUUIDs {
        override val serviceUUID: UUID = DATECS_V2_MAIN_SERVICE_UUID
        override val rxCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_RX
        override val txCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_TX
        override val cnCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_CN
        override val pwCharacteristicUUID: UUID = DATECS_V2_CHARACTERISTIC_PW
    }

    object V3 : BluetoothUUIDs {
        override val serviceUUID: UUID = DATECS_V3_MAIN_SERVICE_UUID
        override val rxCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_RX
        override val txCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_TX
        override val cnCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_CN
        override val pwCharacteristicUUID: UUID = DATECS_V3_CHARACTERISTIC_PW
    }
}
