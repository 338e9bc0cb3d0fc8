/*
 * XORs the unsigned values of a byte range into one byte; an empty range gives zero.
 */
package com.torlatro.sdk.feature.cardreader.readers

internal fun ByteArray.calculateXorChecksum(offset: Int = 0, size: Int = this.size - offset): Byte =
    asSequence().drop(offset).take(size).fold(0) { xor, next -> xor xor (next.toInt() and 0xFF) }.toByte()
