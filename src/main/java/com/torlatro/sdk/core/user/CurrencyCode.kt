package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

/**
 * Currency of the merchant account; codes the SDK does not know give null.
 */
@Serializable
enum class CurrencyCode {
    USD,
    GBP,
    EUR,
    SEK,
    NOK,
    DKK,
    CHF,
    PLN,
    AUD,
    CAD,
    MXN,
    BRL;

    companion object {
        fun fromCode(code: String?): CurrencyCode? =
            values().firstOrNull { it.name.equals(code, ignoreCase = true) }
    }
}
