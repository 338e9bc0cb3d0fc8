package com.zalsavel.ui.components.totalamount

/** Which side of the amount the currency symbol stands on. */
enum class OttoTotalAmountCurrencyPosition {
    START,
    END
}
