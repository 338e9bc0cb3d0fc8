package com.torlatro.sdk.feature.cardreader.ui.util

import androidx.annotation.DrawableRes
import com.torlatro.sdk.feature.cardreader.ui.R
import com.zalsavel.ui.text.CurrencyFormatter
import com.zalsavel.ui.text.OttoAmount
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats an amount in the currency's minor units, e.g. 1050 USD as "$10.50".
 */
fun formatCurrency(currency: Currency, amount: Long): String =
    NumberFormat.getCurrencyInstance().apply { this.currency = currency }
        .format(BigDecimal.valueOf(amount, currency.defaultFractionDigits.coerceAtLeast(0)))

/**
 * An amount in the currency's minor units as a total amount component shows it (number, symbol and
 * the symbol's side), in the device's locale.
 */
fun formatCurrencyAsOttoAmount(currency: Currency, amount: Long): OttoAmount =
    CurrencyFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().formatAsOttoAmount(amount)

/** The same as [formatCurrencyAsOttoAmount], for the callers that ask the currency. */
@JvmName("formatCurrencyAsOttoAmountIn")
fun Currency.formatCurrencyAsOttoAmount(amount: Long): OttoAmount = formatCurrencyAsOttoAmount(this, amount)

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
