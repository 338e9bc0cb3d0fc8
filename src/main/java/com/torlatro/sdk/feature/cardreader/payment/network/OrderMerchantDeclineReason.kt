/*
 * Serializable merchant decline reasons. fromString returns null for null or empty input, and
 * UNKNOWN for any name not exactly matching an entry (case-sensitive).
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.Serializable

@Serializable
enum class OrderMerchantDeclineReason {
    TVR,
    TSI,
    ENTRY_MODE,
    AMOUNT,
    AID,
    APPLICATION_EXPIRED,
    READER,
    UNKNOWN,
    ;

    companion object {
        fun fromString(value: String?): OrderMerchantDeclineReason? =
            if (value.isNullOrEmpty()) {
                null
            } else {
                entries.find { it.name == value } ?: UNKNOWN
            }
    }
}
