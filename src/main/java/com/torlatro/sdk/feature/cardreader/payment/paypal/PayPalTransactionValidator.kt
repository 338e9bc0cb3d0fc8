/*
 * Checks a PayPal order transaction before card payment and returns either the first failure found
 * or Result.Ok. validate runs the checks in a fixed order. It checks the merchant's card reader
 * capability, that configurations exist, the transaction type, and that a card configuration
 * exists in the order currency. It then checks breakdown amounts and currencies, that a minimum
 * and maximum are configured, and that the order amount is in range. Last, it checks the tip
 * against the merchant's maximum tip percentage. The private helpers each perform one check and
 * are called only from validate.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal

import com.torlatro.sdk.Gratuity
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.user.userconfig.cardReaderEnabled
import com.torlatro.sdk.core.user.userconfig.gratuityMaxPercentage
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethodValidator
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethodValidator.Result
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AboveMaximum
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AmountBreakdownAmountsError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AmountBreakdownCurrencyError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BelowMinimum
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CurrencyNotSupported
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyMinimumAmount
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.GratuityError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.GratuityTooHighError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.GratuityTooLowError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.InvalidArguments
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.MerchantProductCapabilityMissing
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.PaymentMethodNotSupported
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.RequireBankVerification
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.orderAmounts
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource.Device

internal class PayPalTransactionValidator(
    private val translations: Translations,
    private val merchantConfig: MerchantConfig
) : PaymentMethodValidator {

    /**
     * Outcome of the tip check; validate maps each value to exactly one result.
     */
    private sealed class GratuityAmountValidationResult {
        object ConfigurationError : GratuityAmountValidationResult()
        object TooLow : GratuityAmountValidationResult()
        object TooHigh : GratuityAmountValidationResult()
        object Valid : GratuityAmountValidationResult()
    }

    /**
     * The total must equal order plus tip plus tax exactly, where a tip that is not a
     * GratuityAmount counts as zero and so does a missing tax. For example, order 1000, tip 100
     * and tax 50 pass with total 1150 but fail with 1149.
     */
    private fun validateBreakdownAmounts(
        orderInfo: PayPalOrderTxPurchaseInfo
    ): Boolean {
        val total = orderInfo.amounts.total.value
        val orderAmount = orderInfo.amounts.breakdown.order.value
        val gratuityAmount = if (orderInfo.amounts.breakdown.tip is Gratuity.GratuityAmount) {
            (orderInfo.amounts.breakdown.tip as Gratuity.GratuityAmount).gratuityAmount.value
        } else {
            0L
        }
        val taxAmount = orderInfo.amounts.breakdown.tax?.value ?: 0L
        return total == orderAmount + gratuityAmount + taxAmount
    }

    /**
     * The order currency must match the total currency. Tip and tax currencies are compared only
     * when present, so a missing tax or a non-amount tip never fails here.
     */
    private fun validateBreakdownCurrencies(
        orderInfo: PayPalOrderTxPurchaseInfo
    ): Boolean {
        val totalCurrency = orderInfo.amounts.total.currency
        val orderCurrency = orderInfo.amounts.breakdown.order.currency
        if (orderCurrency != totalCurrency) {
            return false
        }
        val gratuityCurrency = if (orderInfo.amounts.breakdown.tip is Gratuity.GratuityAmount) {
            (orderInfo.amounts.breakdown.tip as Gratuity.GratuityAmount).gratuityAmount.currency
        } else {
            null
        }
        if (gratuityCurrency != null && gratuityCurrency != totalCurrency) {
            return false
        }
        val taxCurrency = orderInfo.amounts.breakdown.tax?.currency
        if (taxCurrency != null && taxCurrency != totalCurrency) {
            return false
        }
        return true
    }

    /**
     * Compares the tip in hundredths of a percent. A tip of 300 on an order of 2000 gives 300 *
     * 10000 / 2000 = 1500, which equals a 15 percent limit times 100 and passes. A tip of 301
     * gives 1505 and is TooHigh. The integer division truncates toward zero.
     */
    private fun validateCapturedGratuity(
        gratuity: Gratuity?,
        orderAmount: Long,
        maxPercentage: Int?
    ): GratuityAmountValidationResult {
        // A tip of any other kind, or no tip, is not checked and passes even when no limit is
        // configured.
        if (gratuity !is Gratuity.GratuityAmount) {
            return GratuityAmountValidationResult.Valid
        }
        if (maxPercentage == null) {
            return GratuityAmountValidationResult.ConfigurationError
        }
        val gratuityAmount = gratuity.gratuityAmount.value
        // When validate calls this, orderAmount has already passed a minimum above zero, so the
        // divisor is positive. A negative tip still yields a percentage here, but it is reported
        // as TooLow before the maximum is compared.
        val gratuityPercent = gratuityAmount * 10000 / orderAmount
        if (gratuityAmount < 0) {
            return GratuityAmountValidationResult.TooLow
        }
        if (gratuityPercent > maxPercentage * 100) {
            return GratuityAmountValidationResult.TooHigh
        }
        return GratuityAmountValidationResult.Valid
    }

    override fun validate(
        transactionInfo: TransactionInfo,
        configs: List<PaymentMethodConfiguration>
    ): Result {
        val userConfig = merchantConfig.userConfig.getOrNull()
        // The result is compared with false, so only an explicit false fails; a null result lets
        // validation continue.
        if (userConfig.cardReaderEnabled() == false) {
            return Result.Failed(MerchantProductCapabilityMissing(translations))
        }
        if (configs.isEmpty()) {
            return Result.Failed(EmptyConfiguration(translations))
        }

        // Any other transaction type is rejected as invalid arguments.
        val payPalOrderTxPurchaseInfo = transactionInfo as? PayPalOrderTxPurchaseInfo
            ?: return Result.Failed(InvalidArguments(translations))

        // Keeps only configurations whose currency equals the currency code of the order total.
        val filteredConfigs = configs
            .filter { config ->
                config.currency == payPalOrderTxPurchaseInfo.orderAmounts()?.total?.currency?.currencyCode
            }
        if (filteredConfigs.isEmpty()) {
            return Result.Failed(CurrencyNotSupported(translations))
        }

        // Find card payment type
        val cardConfig = filteredConfigs.firstOrNull { it.type == PAYMENT_METHOD_CARD }
            ?: return Result.Failed(PaymentMethodNotSupported(translations))

        // validate breakdown amounts
        if (!validateBreakdownAmounts(payPalOrderTxPurchaseInfo)) {
            return Result.Failed(AmountBreakdownAmountsError(translations))
        }

        // validate breakdown currencies
        if (!validateBreakdownCurrencies(payPalOrderTxPurchaseInfo)) {
            return Result.Failed(AmountBreakdownCurrencyError(translations))
        }

        // check that we have min and max amounts configured
        val minimumAmount = cardConfig.minimum.takeIf { config -> config > 0 }
            ?: return Result.Failed(EmptyMinimumAmount(translations))

        // A maximum of zero or less is reported as needing bank verification. The minimum has
        // already been required to be above zero.
        val maximumAmount = cardConfig.maximum.takeIf { config -> config > 0 }
            ?: return Result.Failed(RequireBankVerification(translations))

        // validate ranges
        when {
            // The range checks use only the breakdown's order amount, so tip and tax count toward
            // neither limit; the maximum is checked before the minimum.
            payPalOrderTxPurchaseInfo.amounts.breakdown.order.value > maximumAmount -> {
                return Result.Failed(AboveMaximum(
                    title = translations.translate(Device, R.string.amount_too_high_title),
                    description = translations.translate(Device, R.string.amount_too_high_message),
                    maxAmount = maximumAmount,
                    currency = transactionInfo.currency,
                ))
            }
            payPalOrderTxPurchaseInfo.amounts.breakdown.order.value < minimumAmount -> {
                return Result.Failed(BelowMinimum(
                    title = translations.translate(Device, R.string.amount_too_low_title),
                    description = translations.translate(Device, R.string.amount_too_low_message),
                    minAmount = minimumAmount,
                    currency = transactionInfo.currency,
                ))
            }
            else -> {
                // noop
            }
        }

        // The tip check needs the maximum tip percentage as an integer. A missing user config, a
        // missing value or non-numeric text falls through to GratuityError below, even when the
        // order has no tip. Every branch inside let returns, so the elvis runs only when the chain
        // yields null.
        userConfig
            ?.gratuityMaxPercentage()
            ?.toIntOrNull()
            ?.let { gratuityMaxPercentage ->
                val gratuityError = validateCapturedGratuity(
                    gratuity = payPalOrderTxPurchaseInfo.amounts.breakdown.tip,
                    orderAmount = payPalOrderTxPurchaseInfo.amounts.breakdown.order.value,
                    maxPercentage = gratuityMaxPercentage
                )
                return when (gratuityError) {
                    GratuityAmountValidationResult.Valid -> Result.Ok
                    GratuityAmountValidationResult.ConfigurationError -> {
                        Result.Failed(GratuityError(translations))
                    }
                    GratuityAmountValidationResult.TooLow -> {
                        Result.Failed(GratuityTooLowError(translations))
                    }
                    GratuityAmountValidationResult.TooHigh -> {
                        Result.Failed(GratuityTooHighError(translations))
                    }
                }
            }
            ?: return Result.Failed(GratuityError(translations))
    }
}
