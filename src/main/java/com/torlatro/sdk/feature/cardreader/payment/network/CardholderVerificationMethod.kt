/*
 * Lists cardholder verification methods, and each value string equals its constant name.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

@Suppress("EnumEntryName")
internal enum class CardholderVerificationMethod(val value: String) {
    NONE("NONE"),
    PIN("PIN"),
    SIGNATURE("SIGNATURE"),
    ON_DEVICE("ON_DEVICE")
}
