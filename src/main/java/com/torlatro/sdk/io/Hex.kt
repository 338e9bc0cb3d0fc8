package com.torlatro.sdk.io

/**
 * Upper-case hex, two digits a byte, no separators: [0x0A, 0xFF] gives "0AFF".
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02X".format(it) }
