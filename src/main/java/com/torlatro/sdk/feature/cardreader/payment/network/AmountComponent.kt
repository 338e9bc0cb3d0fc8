/*
 * Holds a serializable amount and currency code, validated on construction.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A component of an amount entry.
 */
@Serializable
data class AmountComponent(
    val value: Long,

    @SerialName("currency_code")
    val currencyCode: String
) {
    init {
        require(value >= 0) { "AmountComponent value must be non-negative" }
        // For example, "USD" passes, while "usd" or "EURO" throws IllegalArgumentException.
        require(currencyCode.matches(Regex("^[A-Z]{3}$"))) { "Currency code must be 3 uppercase letters" }
    }
}
