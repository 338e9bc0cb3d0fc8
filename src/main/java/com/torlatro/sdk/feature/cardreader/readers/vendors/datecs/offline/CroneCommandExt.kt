/*
 * Reads the command's TLV data and returns the value of the first tag 0xCB whose size exceeds one,
 * or an empty array.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal fun CroneCommand.toKsn(): ByteArray {
    val reader = tlvReader()
    var tag = reader.next()
    while (tag != null) {
        // Tag 0xCB carries the KSN
        if (203L == tag.fullTag && tag.size > 1) return tag.copyOfRange()
        tag = reader.next()
    }
    return byteArrayOf()
}
