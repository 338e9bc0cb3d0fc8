package com.torlatro.sdk

import java.util.Currency

/**
 * Why an amount was refused: above or below the account's limit, or a breakdown whose parts do
 * not add up in one currency.
 */
sealed class InvalidAmountReason {
    data class AboveMaximum(val max: Long, val currency: Currency) : InvalidAmountReason()
    data class BelowMinimum(val min: Long, val currency: Currency) : InvalidAmountReason()
    object InvalidBreakdown : InvalidAmountReason()
}
