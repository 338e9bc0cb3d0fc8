package com.zalsavel.ui.text

import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition

/** A formatted amount split into its number, its currency symbol and the symbol's side. */
data class OttoAmount(
    val value: String,
    val currencySymbol: String,
    val currencyPosition: OttoTotalAmountCurrencyPosition
) {
    override fun toString(): String = when (currencyPosition) {
        OttoTotalAmountCurrencyPosition.START -> currencySymbol + value
        OttoTotalAmountCurrencyPosition.END -> "$value $currencySymbol"
    }
}
