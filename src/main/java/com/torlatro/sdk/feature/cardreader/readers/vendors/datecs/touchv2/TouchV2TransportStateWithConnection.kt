/*
 * Common view over transport states that hold a live pinpad socket.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

internal interface TouchV2TransportStateWithConnection {
    val socket: PinpadSocketV2
}
