/*
 * Lists card entry modes, each with a string value equal to its constant name.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

internal enum class EntryMode(val value: String) {
    CHIP("CHIP"),
    CONTACTLESS("CONTACTLESS"),
    MAGSTRIPE("MAGSTRIPE")
}
