/*
 * Checks a transaction against the payment method configurations and returns Ok or the first
 * failure found. The checks run in a fixed order: a non-empty list, a matching currency, an EMV
 * entry, a positive minimum and maximum, then the amount range. A transaction that breaks several
 * rules therefore reports the earliest one. Amount failures carry a title and a message translated
 * with the device locale.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

internal class PaymentMethodValidatorImpl(private val translations: Translations) : PaymentMethodValidator {

    override fun validate(
        transactionInfo: TransactionInfo,
        configs: List<PaymentMethodConfiguration>
    ): PaymentMethodValidator.Result {
        if (configs.isEmpty()) {
            return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.EmptyConfiguration(
                    translations
                )
            )
        }

        // The configuration's currency string is compared to the transaction currency's code, so a
        // config with currency EUR matches only a transaction whose currencyCode is EUR.
        val availableConfigurations =
            configs.filter { it.currency == transactionInfo.currency.currencyCode }

        if (availableConfigurations.isEmpty())
            return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.CurrencyNotSupported(
                    translations
                )
            )

        // Only the first EMV configuration for the currency is used, and later EMV entries for the
        // same currency are ignored.
        val ok = availableConfigurations.firstOrNull { it.type == "EMV" }
            ?: return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.PaymentMethodNotSupported(
                    translations
                )
            )


        // A limit of zero or below counts as missing: a zero minimum gives EmptyMinimumAmount and
        // a zero maximum gives RequireBankVerification.
        val minimum = ok.minimum.takeIf { it > 0 }
            ?: return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.EmptyMinimumAmount(
                    translations
                )
            )
        val maximum = ok.maximum.takeIf { it > 0 }
            ?: return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.RequireBankVerification(
                    translations
                )
            )

        // The maximum is checked first, and both bounds are inclusive. With minimum 100 and
        // maximum 5000, amounts of 100 and 5000 return Ok, 5001 is AboveMaximum and 99 is
        // BelowMinimum.
        if (amount(transactionInfo) > maximum) {
            return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.AboveMaximum(
                    translations.translate(
                        Translations.LocaleSource.Device,
                        R.string.amount_too_high_title
                    ),
                    translations.translate(
                        Translations.LocaleSource.Device,
                        R.string.amount_too_high_message
                    ),
                    maximum,
                    transactionInfo.currency
                )
            )
        } else if (amount(transactionInfo) < minimum) {
            return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.BelowMinimum(
                    translations.translate(
                        Translations.LocaleSource.Device,
                        R.string.amount_too_low_title
                    ),
                    translations.translate(
                        Translations.LocaleSource.Device,
                        R.string.amount_too_low_message
                    ),
                    minimum,
                    transactionInfo.currency
                )
            )
        }

        return PaymentMethodValidator.Result.Ok
    }
}
