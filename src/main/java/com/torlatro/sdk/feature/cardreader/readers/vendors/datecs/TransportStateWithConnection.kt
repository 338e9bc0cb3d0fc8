/*
 * Common view of the transport states that carry a connection, exposing their command reader and
 * characteristic writer.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1

internal interface TransportStateWithConnection {
    val reader: CroneCommandReaderV1
    val writer: CharacteristicValueWriter
}
