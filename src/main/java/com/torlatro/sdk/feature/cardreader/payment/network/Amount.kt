package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an amount with currency and optional breakdown
 */
@Serializable
data class Amount(
    /**
     * The non-negative amount value
     */
    val value: Long,

    /**
     * The currency code, 3 uppercase letters
     */
    @SerialName("currency_code")
    val currencyCode: String,

    /**
     * Optional breakdown of the amount components
     */
    val breakdown: AmountBreakdown? = null,
) {
    /**
     * An invalid value throws IllegalArgumentException at construction, e.g. value -1 or currency
     * "usd"; a value of zero is allowed.
     */
    init {
        require(value >= 0) { "Amount value must be non-negative" }
        require(currencyCode.matches(Regex("^[A-Z]{3}$"))) { "Currency code must be 3 uppercase letters" }
    }
}
