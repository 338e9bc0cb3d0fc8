package com.zalsavel.ui.text

import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats amounts given in minor units (cents) of [currency] as the [locale] writes them, e.g.
 * 1234 EUR in Locale.GERMANY is "12,34 €". With dropCoins the fraction is left out.
 */
class CurrencyFormatter private constructor(
    private val currency: Currency,
    private val locale: Locale,
    private val dropCoins: Boolean
) {
    private val digits = if (dropCoins) 0 else currency.defaultFractionDigits.coerceAtLeast(0)

    private fun major(amount: Number): BigDecimal =
        BigDecimal.valueOf(amount.toLong(), currency.defaultFractionDigits.coerceAtLeast(0))

    private fun NumberFormat.withDigits() = apply {
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }

    fun format(amount: Number): CharSequence =
        NumberFormat.getCurrencyInstance(locale).apply { currency = this@CurrencyFormatter.currency }
            .withDigits().format(major(amount))

    fun formatAsOttoAmount(amount: Number): OttoAmount {
        val pattern = (NumberFormat.getCurrencyInstance(locale) as? DecimalFormat)?.toPattern().orEmpty()
        val position = if (pattern.trimStart().startsWith('\u00A4')) {
            OttoTotalAmountCurrencyPosition.START
        } else {
            OttoTotalAmountCurrencyPosition.END
        }
        return OttoAmount(
            NumberFormat.getNumberInstance(locale).withDigits().format(major(amount)),
            currency.getSymbol(locale),
            position
        )
    }

    class Builder {
        private var currency: Currency? = null
        private var locale: Locale = Locale.getDefault()
        private var dropCoins = false

        fun currency(currency: Currency) = apply { this.currency = currency }
        fun locale(locale: Locale) = apply { this.locale = locale }
        fun dropCoins() = apply { dropCoins = true }
        fun build() = CurrencyFormatter(checkNotNull(currency) { "currency is required" }, locale, dropCoins)
    }
}
