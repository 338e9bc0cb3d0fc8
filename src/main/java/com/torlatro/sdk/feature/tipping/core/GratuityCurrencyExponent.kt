package com.torlatro.sdk.feature.tipping.core

/** Currency exponent sent to the reader with a gratuity request: whether the tip may hold cents. */
enum class GratuityCurrencyExponent(val hexCode: Int) {
    CentsNotAllowed(0x00),
    CentsAllowed(0x02),
}
