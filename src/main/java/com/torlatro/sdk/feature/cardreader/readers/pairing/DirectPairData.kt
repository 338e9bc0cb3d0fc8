package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * Reader info data
 */
data class DirectPairData(
    /**
     * Reader code
     */
    val code: String,
    /**
     * Reader colour representation
     */
    val color: Int,
    /**
     * Reader model
     */
    val model: ReaderModel,
    /**
     * Reader MAC address
     */
    val bluetoothAddress: String?,
    /**
     * Reader connection type
     */
    val type: DirectPairType
) {
    /**
     * Maps the raw colour value: 0 is White, 1 is Black, and any other value is Unknown.
     */
    val readerColor: ReaderColor
        get() = when (color) {
            0 -> ReaderColor.White
            1 -> ReaderColor.Black
            else -> ReaderColor.Unknown
        }
}
