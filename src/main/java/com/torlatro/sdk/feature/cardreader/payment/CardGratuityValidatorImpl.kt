/*
 * Checks a gratuity against the gratuity configuration for the reader model, returning a result
 * that keeps the original transaction and, when accepted or skipped, a mutated copy. It finds the
 * config, treats a null gratuity as skipped, derives an absolute total and a relative tip by
 * request style, then maps the amount validator's verdict onto the result types.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal class CardGratuityValidatorImpl(
    private val gratuityAmountValidator: GratuityAmountValidator,
) : CardGratuityValidator {
    override fun validateGratuity(
        transaction: TransactionInfo,
        gratuity: Long?,
        readerModel: ReaderModel,
    ): CardGratuityValidator.Result {
        // No config for this reader model gives Error; null entries never match because their
        // readerModel reads as null.
        val gratuityConfig: PaymentConfiguration.Gratuity =
            transaction.paymentConfiguration.gratuityConfigs.find { it?.readerModel == readerModel }
                ?: return CardGratuityValidator.Result.Error(transaction)
        val style = gratuityConfig.apiStyle ?: return CardGratuityValidator.Result.Error(transaction)
        // A null gratuity skips validation: the amount stays and the tip becomes zero.
        if (gratuity == null) {
            return CardGratuityValidator.Result.Skipped(
                transaction.mutate(transaction.amount(), GratuityInfo.Value(0)),
                transaction,
            )
        }

        // New total: Total style passes the gratuity as is, the others add it; amount 1000 with
        // Extra 150 gives 1150.
        val absoluteAmount =
            when (style) {
                is GratuityRequestType.Total -> gratuity
                is GratuityRequestType.Extra -> transaction.amount() + gratuity
                is GratuityRequestType.Percent -> transaction.amount() + gratuity
            }
        // Tip alone; amount 1000 with Total 1150 gives 150.
        val relativeAmount =
            when (style) {
                is GratuityRequestType.Total -> gratuity - transaction.amount()
                is GratuityRequestType.Extra -> gratuity
                is GratuityRequestType.Percent -> gratuity
            }

        // The raw gratuity, not the absolute amount, is checked against the style and maximum
        // percentage.
        val result =
            gratuityAmountValidator.validateGratuity(
                gratuityRequestStyle = gratuityConfig.apiStyle,
                amountToValidate = gratuity,
                parentAmount = transaction.amount(),
                maximumPercentage = gratuityConfig.maxPercentage,
            )

        // TooLow and TooHigh report the absolute amount; a null verdict becomes Error.
        return when (result) {
            GratuityAmountValidator.Result.TooLow ->
                CardGratuityValidator.Result.TooLow(absoluteAmount, transaction)
            GratuityAmountValidator.Result.TooHigh ->
                CardGratuityValidator.Result.TooHigh(absoluteAmount, transaction)
            GratuityAmountValidator.Result.Valid ->
                CardGratuityValidator.Result.Valid(
                    transaction.mutate(
                        absoluteAmount, GratuityInfo.Value(relativeAmount)
                    ), transaction
                )
            GratuityAmountValidator.Result.Skipped ->
                CardGratuityValidator.Result.Skipped(
                    transaction.mutate(transaction.amount(), GratuityInfo.Value(0)),
                    transaction,
                )
            null -> CardGratuityValidator.Result.Error(transaction)
        }
    }
}
