package com.torlatro.sdk.feature.cardreader.ui.util

import androidx.annotation.DrawableRes
import com.torlatro.sdk.feature.cardreader.ui.R
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

/**
 * Formats an amount in the currency's minor units, e.g. 1050 USD as "$10.50".
 */
fun formatCurrency(currency: Currency, amount: Long): String =
    NumberFormat.getCurrencyInstance().apply { this.currency = currency }
        .format(BigDecimal.valueOf(amount, currency.defaultFractionDigits.coerceAtLeast(0)))

/**
 * The small brand mark shown beside a card of the given type (as the backend names it).
 */
@DrawableRes
fun getDingbatForCardType(cardType: String?): Int = when (cardType?.uppercase()) {
    "VISA" -> R.drawable.payment_dingbat_visa
    "MASTERCARD" -> R.drawable.payment_dingbat_mastercard
    "AMEX", "AMERICAN_EXPRESS" -> R.drawable.payment_dingbat_amex
    else -> R.drawable.otto_icon_symbols_card_m
}
