/*
 * Shows an amount and its currency symbol as two TextViews in a LinearLayout, where the symbol's
 * child index decides whether it reads before or after the amount. Setting ottoAmount pushes its
 * value, symbol and position through the three public setters, which can also be called on their
 * own.
 */
package com.zalsavel.ui.components.totalamount

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.torlatro.internallibgenerator.R
import com.zalsavel.ui.text.OttoAmount

/** A large amount with its currency symbol on the side the locale puts it. */
class OttoTotalAmountComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val amountView: TextView
    val currencySymbolView: TextView

    var ottoAmount: OttoAmount? = null
        /**
         * The JVM name keeps this setter from clashing with setOttoAmount(OttoAmount); a null
         * amount leaves the shown texts unchanged.
         */
        @JvmName("updateOttoAmount") set(value) {
            field = value
            value?.let {
                setTotalAmountValue(it.value)
                setAmountCurrencySymbol(it.currencySymbol)
                setAmountCurrencyPosition(it.currencyPosition)
            }
        }

    init {
        inflate(context, R.layout.component_total_amount, this)
        amountView = findViewById(R.id.total_amount_value)
        currencySymbolView = findViewById(R.id.total_amount_currency)
    }

    fun setOttoAmount(amount: OttoAmount) {
        ottoAmount = amount
    }

    fun setTotalAmountValue(value: String) {
        amountView.text = value
    }

    fun setAmountCurrencySymbol(symbol: String) {
        currencySymbolView.text = symbol
    }

    fun setAmountCurrencyPosition(position: OttoTotalAmountCurrencyPosition) {
        removeView(currencySymbolView)
        // childCount is read after the removal, so END appends: [value, symbol] stays [value,
        // symbol], while START gives [symbol, value].
        addView(currencySymbolView, if (position == OttoTotalAmountCurrencyPosition.START) 0 else childCount)
    }
}
