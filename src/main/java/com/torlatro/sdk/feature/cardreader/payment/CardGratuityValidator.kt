package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.paypal.PayPalCardGratuityValidatorImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator

/**
 * Interface for validating [GratuityInfo].
 * A gratuity is valid if:
 * - it adheres to the limits of the gratuity configuration
 * - it is configured for the [ReaderModel] in [PaymentConfiguration]
 */
internal interface CardGratuityValidator {

    /**
     * Validates the provided [gratuity], depending on the configured [GratuityRequestType] it can be a total,
     * an extra or a percentage amount based on [PaymentConfiguration].
     *
     * @param transaction the [TransactionInfo] which originated the gratuity request.
     */
    fun validateGratuity(
        transaction: TransactionInfo,
        gratuity: Long?,
        readerModel: ReaderModel,
    ): Result

    /**
     * Possible validation result types for a [CardGratuityValidator]
     */
    sealed class Result {

        /**
         * Indicates result has been validated.
         * @param new the transaction where the result has been validated based on old one.
         */
        class Valid(val new: TransactionInfo, override val old: TransactionInfo) : Result()

        /**
         * Indicates the gratuity was skipped.
         */
        class Skipped(val new: TransactionInfo, override val old: TransactionInfo) : Result()

        /**
         * Provided amount is too high
         */
        class TooHigh(val gratuity: Long, override val old: TransactionInfo) : Result()

        /**
         * Provided amount is too low
         */
        class TooLow(val gratuity: Long, override val old: TransactionInfo) : Result()

        /**
         * An error occurred while trying to validate
         */
        class Error(override val old: TransactionInfo) : Result()

        /**
         * Every result keeps the transaction it was asked about, so callers can fall back to it
         * when validation fails.
         */
        abstract val old: TransactionInfo
    }

    /**
     * Each factory call returns a new validator wrapping a new GratuityAmountValidator.
     */
    public companion object {

        /**
         * Same amount check as the PayPal validator; only the wrapping class differs.
         */
        internal fun createTorlatroValidator(): CardGratuityValidator {
            return CardGratuityValidatorImpl(GratuityAmountValidator.create())
        }

        internal fun createPaypalValidator(): CardGratuityValidator {
            return PayPalCardGratuityValidatorImpl(GratuityAmountValidator.create())
        }
    }
}
