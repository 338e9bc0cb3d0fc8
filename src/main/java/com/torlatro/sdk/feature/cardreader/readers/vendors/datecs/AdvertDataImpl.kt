/*
 * Decodes only the first advertisement byte into power state and colour; any later bytes are
 * ignored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

internal class AdvertDataImpl(data: ByteArray) : AdvertData {

    //Bits 5-6
    //00: Power off
    //01: Power on
    //other: Power off
    override val powerState: ReaderPowerState = when ((data.getOrElse(0) { 0 }.toInt() shr 5) and 3) {
        // Example: byte 0x21 shifted by 5 and masked gives 1, so PowerOn; an empty array defaults
        // to 0, so PowerOff.
        0 -> ReaderPowerState.PowerOff
        1 -> ReaderPowerState.PowerOn
        else -> ReaderPowerState.PowerOff
    }

    //Bits 0 to 4
    //0: White
    //1: Black
    //2: Ocean
    //other: Unknown
    override val color: ReaderColor = when (data.getOrElse(0) { 0x7F }.toInt() and 0x1F) {
        // The same byte 0x21 masked with 0x1F gives 1, so Black; an empty array defaults to 0x7F,
        // whose low bits give 31, so Unknown.
        0 -> ReaderColor.White
        1 -> ReaderColor.Black
        2 -> ReaderColor.Ocean
        else -> ReaderColor.Unknown
    }

}
