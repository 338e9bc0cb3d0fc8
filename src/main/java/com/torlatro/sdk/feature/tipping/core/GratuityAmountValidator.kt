package com.torlatro.sdk.feature.tipping.core

/** Checks a tip the customer entered against the style and the maximum percentage of the amount. */
interface GratuityAmountValidator {

    sealed class Result {
        data object Valid : Result()
        data object Skipped : Result()
        data object TooLow : Result()
        data object TooHigh : Result()
    }

    /**
     * [amountToValidate] is the raw entry: the new total for [GratuityRequestType.Total], the tip
     * otherwise. A zero tip is Skipped. Returns null when the style or the maximum is unknown.
     */
    fun validateGratuity(
        gratuityRequestStyle: GratuityRequestType?,
        amountToValidate: Long,
        parentAmount: Long,
        maximumPercentage: Int?,
    ): Result?

    companion object {
        fun create(): GratuityAmountValidator = object : GratuityAmountValidator {
            override fun validateGratuity(
                gratuityRequestStyle: GratuityRequestType?,
                amountToValidate: Long,
                parentAmount: Long,
                maximumPercentage: Int?,
            ): Result? {
                if (gratuityRequestStyle == null || maximumPercentage == null) return null
                val tip = if (gratuityRequestStyle is GratuityRequestType.Total) amountToValidate - parentAmount else amountToValidate
                return when {
                    tip < 0 -> Result.TooLow
                    tip == 0L -> Result.Skipped
                    tip * 100 > parentAmount * maximumPercentage -> Result.TooHigh
                    else -> Result.Valid
                }
            }
        }
    }
}
