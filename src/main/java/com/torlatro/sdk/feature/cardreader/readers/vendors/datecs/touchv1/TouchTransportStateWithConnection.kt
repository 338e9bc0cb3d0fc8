/*
 * Common view over Touch V1 transport states that hold a live pinpad socket.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

internal interface TouchTransportStateWithConnection {
    val socket: PinpadSocket
}
