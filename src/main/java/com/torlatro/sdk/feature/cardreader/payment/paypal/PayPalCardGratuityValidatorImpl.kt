/*
 * Checks a gratuity entered on a card reader against a PayPal order purchase and turns it into a
 * charge amount plus tip. It first selects the reader's gratuity config and resolves the request
 * style from all configs and any reader-tipping setup. A null gratuity is skipped with a zero tip.
 * Otherwise the charge amount and tip are computed for that style, and the amount check is
 * delegated to GratuityAmountValidator. Its outcome is mapped to CardGratuityValidator.Result, and
 * every unresolved step ends in Error carrying the untouched transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.feature.cardreader.payment.CardGratuityValidator
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.getFinalGratuityRequestType
import com.torlatro.sdk.feature.cardreader.payment.toTippingConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal class PayPalCardGratuityValidatorImpl(
    private val gratuityAmountValidator: GratuityAmountValidator
) : CardGratuityValidator {

    override fun validateGratuity(
        transaction: TransactionInfo,
        gratuity: Long?,
        readerModel: ReaderModel
    ): CardGratuityValidator.Result {
        // Any other transaction type yields Error, since the configs below exist only on PayPal
        // order purchases.
        if (transaction !is PayPalOrderTxPurchaseInfo) return CardGratuityValidator.Result.Error(transaction)

        // Null entries are skipped by the safe call, and only the first config matching the reader
        // model is used.
        val gratuityConfig = transaction.paymentConfiguration.gratuityConfigs
            .firstOrNull { it?.readerModel == readerModel }
            ?: return CardGratuityValidator.Result.Error(transaction)

        // The breakdown's tip configuration is passed only when it is reader tipping; otherwise
        // null is passed.
        val assignedGratuityConfig = getFinalGratuityRequestType(
            transaction.paymentConfiguration.gratuityConfigs,
            (transaction.amounts.breakdown.tip as? Gratuity.ReaderTipping)?.configuration?.toTippingConfiguration()
                ?.toInternalTippingConfiguration()
        ) ?: return CardGratuityValidator.Result.Error(transaction)

        // The reader's own config keeps its other fields, such as maxPercentage, but takes the
        // resolved style.
        val finalGratuityConfig = gratuityConfig.copy(apiStyle = assignedGratuityConfig)
        if (finalGratuityConfig.apiStyle == null) return CardGratuityValidator.Result.Error(transaction)

        if (gratuity == null) {
            return CardGratuityValidator.Result.Skipped(
                transaction.mutate(transaction.amount(), GratuityInfo.Value(0L)),
                transaction
            )
        }

        // With a purchase amount of 1000, a Total entry of 1200 gives charge 1200 and tip 200. An
        // Extra entry of 200 gives charge 1200 and tip 200.
        val chargeAmount = when (finalGratuityConfig.apiStyle) {
            is GratuityRequestType.Total -> gratuity
            is GratuityRequestType.Extra -> transaction.amount() + gratuity
            is GratuityRequestType.Percent -> transaction.amount() + gratuity
        }
        // A total-style entry includes the purchase amount, so only the excess is the tip
        val gratuityAmount = when (finalGratuityConfig.apiStyle) {
            is GratuityRequestType.Total -> gratuity - transaction.amount()
            is GratuityRequestType.Extra -> gratuity
            is GratuityRequestType.Percent -> gratuity
        }
        // The raw entry is passed, not the derived tip, so the validator must interpret it per
        // style.
        val gratuityAmountValidationResult = gratuityAmountValidator.validateGratuity(finalGratuityConfig.apiStyle, gratuity, transaction.amount(), finalGratuityConfig.maxPercentage)
        return when (gratuityAmountValidationResult) {
            GratuityAmountValidator.Result.Skipped -> CardGratuityValidator.Result.Skipped(
                transaction.mutate(transaction.amount(), GratuityInfo.Value(0L)),
                transaction
            )
            // Rejections report the computed charge amount but leave the transaction unmutated.
            GratuityAmountValidator.Result.TooLow -> CardGratuityValidator.Result.TooLow(chargeAmount, transaction)
            GratuityAmountValidator.Result.TooHigh -> CardGratuityValidator.Result.TooHigh(chargeAmount, transaction)
            // Only this branch records a non-zero tip on the transaction.
            GratuityAmountValidator.Result.Valid -> CardGratuityValidator.Result.Valid(
                transaction.mutate(chargeAmount, GratuityInfo.Value(gratuityAmount)),
                transaction
            )
            // A null validator result is treated like a configuration failure.
            null -> CardGratuityValidator.Result.Error(transaction)
        }
    }
}
