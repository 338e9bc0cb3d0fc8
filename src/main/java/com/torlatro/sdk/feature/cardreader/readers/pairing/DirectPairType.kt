/*
 * Ways a reader can be paired directly: QR code, NFC or USB.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

enum class DirectPairType {
    QRC,
    NFC,
    USB
}
