package com.torlatro.android.entities

/**
 * Currency of a merchant account, by its ISO 4217 code.
 */
enum class CurrencyId {
    AUD, BRL, CAD, CHF, DKK, EUR, GBP, MXN, NOK, PLN, SEK, USD, UNKNOWN
}
