package com.torlatro.sdk.feature.cardreader.payment.offline.store

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The 32-byte SHA-256 digest encodes to 52 base-32 characters. The first 10 carry 50 bits, and the
 * same bytes always give the same reference.
 */
@Throws(NoSuchAlgorithmException::class)
internal fun toReferenceNumber(bytes: ByteArray): String =
    encodeAsBase32String(MessageDigest.getInstance("SHA-256").digest(bytes))
        .replace("=", "")
        .substring(0, 10)

/**
 * Encodes a byte string as a contiguous sequence of the RFC3548
 * base-32 digit alphabet characters (A-Z and 2-7) handling upper
 * and lower bits.
 *
 * @param bytes byte data to encode
 * @return encoded string
 */
internal fun encodeAsBase32String(bytes: ByteArray): String {
    val base32Digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    // This sizes for at least ceil(8n/5) characters. For example, 32 bytes give 62.
    val b32 = StringBuffer(8 * (bytes.size + 7) / 5)
    var c: Int
    var digit: Int
    var currentByte = 0
    var lowerBits: Int
    var upperBits = 0
    // upperBits counts the bits of the current byte already used. Above 3, fewer than five remain,
    // so the digit borrows from the next byte. For example, one byte 0xFF gives "74".
    while (currentByte < bytes.size) {
        c = bytes[currentByte].toInt()
        // Kotlin bytes are signed, so values are shifted into 0..255.
        if (c < 0) {
            c += 256
        }
        digit = if (upperBits > 3) {
            currentByte++
            lowerBits = c and (0xff shr upperBits)
            upperBits += 5
            upperBits %= 8
            // Past the last byte the missing bits are filled with zeros
            c = if (currentByte < bytes.size) bytes[currentByte].toInt() else 0
            if (c < 0) {
                c += 256
            }
            lowerBits shl upperBits or (c shr (8 - upperBits))
        } else {
            upperBits += 5
            (c shr (8 - upperBits)) and 0x1F
        }
        upperBits %= 8
        // When exactly eight bits have been used, the encoder moves on to the next byte.
        if (upperBits == 0) {
            currentByte++
        }
        b32.append(base32Digits[digit])
    }
    return b32.toString()
}
