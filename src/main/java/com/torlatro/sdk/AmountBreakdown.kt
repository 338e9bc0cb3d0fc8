package com.torlatro.sdk

/**
 * [AmountBreakdown].
 * @property [order] order [Amount].
 * @property [tip] [Gratuity] of the payment.
 * @property [tax] tax [Amount], if any.
 */
data class AmountBreakdown(
    val order: Amount,
    val tip: Gratuity,
    val tax: Amount? = null
)
