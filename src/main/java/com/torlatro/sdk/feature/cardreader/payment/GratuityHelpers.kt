/*
 * Picks the gratuity request type for a payment from the per-reader gratuity configurations and
 * the tipping configuration. It also maps a gratuity validation result to the GratuityManager
 * command the reader flow acts on, and converts the public tipping configuration to the internal
 * one. Only the DatecsV3 entry of the configuration list is ever consulted. toReaderCommand needs
 * a non-null request type only for a TooHigh result; every other result ignores it.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.CardReaderTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError.TooHigh
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError.TooLow
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total

/**
 * The PayPal tipping style decides which of the DatecsV3 entry's available styles is returned;
 * three of the five branches fall back to the first available style.
 */
internal fun getFinalGratuityRequestType(
    gratuityConfigs: List<PaymentConfiguration.Gratuity?>,
    tippingConfig: InternalTippingConfiguration?
): GratuityRequestType? {
    val paypalTipping = tippingConfig?.payPalReaderTippingStyle
    // Null entries never match, because the safe call yields null; with several DatecsV3 entries
    // the first one wins.
    val datecsV3Config = gratuityConfigs.find { it?.readerModel == ReaderModel.DatecsV3 }
    // Null when there is no DatecsV3 entry or its style list is null or empty.
    val defaultGratuityRequestType = datecsV3Config
        ?.availableStyles
        ?.firstOrNull()
    return when (paypalTipping) {
        PayPalReaderTippingStyle.Default -> defaultGratuityRequestType
        PayPalReaderTippingStyle.CustomAmount -> {
            // For example, styles [Percent, Extra, Total] give Extra, while [Percent] alone falls
            // back to Percent.
            datecsV3Config?.availableStyles?.firstOrNull {
                it is Total || it is Extra
            } ?: defaultGratuityRequestType
        }

        is PayPalReaderTippingStyle.PredefinedPercentage -> {
            // For this setting style we want to map PayPal configuration to our one
            // If datecs v3 is not supported or percentage based style is not supported we need to default to our default
            datecsV3Config?.availableStyles?.firstOrNull {
                it is Percent
            }?.let { default ->
                paypalTipping.options?.let {
                    Percent(
                        options = it.getOptions(datecsV3Config.maxPercentage),
                        default.minPAVersion,
                        default.allowCents
                    )
                } ?: Percent(emptyList(), default.minPAVersion, default.allowCents)

            } ?: defaultGratuityRequestType
        }

        // A null tipping configuration or a null style lands here, so no gratuity type is
        // requested.
        PayPalReaderTippingStyle.None, null -> null
        PayPalReaderTippingStyle.SDKConfigured -> {
            // Only this branch checks isEnabled; a missing or disabled DatecsV3 entry yields null
            // rather than a fallback.
            if (datecsV3Config?.isEnabled == true) {
                datecsV3Config.settingStyle
            } else {
                null
            }
        }
    }
}

// Call forms some callers use: configs.getFinalGratuityRequestType(tipping) and
// toReaderCommand(result, type, translations).
@JvmName("finalGratuityRequestTypeOf")
internal fun List<PaymentConfiguration.Gratuity?>.getFinalGratuityRequestType(tippingConfig: InternalTippingConfiguration?) =
    getFinalGratuityRequestType(this, tippingConfig)

/**
 * Each helper form would otherwise have the same JVM signature as the function it delegates to, so
 * each JvmName avoids a platform declaration clash.
 */
@JvmName("readerCommandOf")
internal fun toReaderCommand(result: CardGratuityValidator.Result, gratuityRequestType: GratuityRequestType?, translations: Translations) =
    result.toReaderCommand(gratuityRequestType, translations)

/**
 * Valid and Skipped both set the validator's new transaction, while the error commands use the id
 * of the old one.
 */
internal fun CardGratuityValidator.Result.toReaderCommand(
    gratuityRequestType: GratuityRequestType?,
    translations: Translations
): GratuityManager.Command =
    when (this) {
        is CardGratuityValidator.Result.Valid -> GratuityManager.Command.SetGratuityValue(new)
        is CardGratuityValidator.Result.Skipped -> GratuityManager.Command.SetGratuityValue(new)
        is CardGratuityValidator.Result.TooLow -> GratuityManager.Command.ShowErrorMessage(
            old.id,
            translations.translate(
                Translations.LocaleSource.Account,
                R.string.gratuity_under_limit_title
            ),
            TooLow(translations, gratuity),
            ReaderPrompt.AmountTooLow
        )

        is CardGratuityValidator.Result.TooHigh -> {
            // The body text depends on the request type. Any other type, including null, throws
            // AssertionError. The validators already report the whole amount, e.g. 1000 + 300 =
            // 1300, which is shown as it is, like TooLow's.
            GratuityManager.Command.ShowErrorMessage(
                old.id,
                translations.translate(
                    Translations.LocaleSource.Account,
                    R.string.gratuity_over_limit_title
                ),
                TooHigh(
                    translations,
                    when (gratuityRequestType) {
                        is Total -> R.string.gratuity_total_over_limit_body
                        is Extra -> R.string.gratuity_extra_over_limit_body
                        is Percent -> R.string.gratuity_percent_over_limit_body
                        else -> throw AssertionError("Gratuity request type expected")
                    },
                    gratuity
                ),
                ReaderPrompt.AmountTooHigh
            )
        }

        is CardGratuityValidator.Result.Error -> GratuityManager.Command.Failed(
            old.id,
            TransactionFailureReason.GratuityError(translations)
        )
    }

/**
 * Maps public tipping styles one to one onto the internal ones. The when is an expression, so a
 * new public style will not compile until it is mapped here; the PayPal style is already the
 * internal type.
 */
internal fun CardReaderTippingConfiguration.toTippingConfiguration(): TippingConfiguration {
    return TippingConfiguration(
        when (torlatroReaderTippingStyle) {
            com.torlatro.sdk.TorlatroReaderTippingStyle.None -> com.torlatro.sdk.feature.cardreader.payment.TorlatroReaderTippingStyle.None
            com.torlatro.sdk.TorlatroReaderTippingStyle.Default -> com.torlatro.sdk.feature.cardreader.payment.TorlatroReaderTippingStyle.Default
            com.torlatro.sdk.TorlatroReaderTippingStyle.Amount -> com.torlatro.sdk.feature.cardreader.payment.TorlatroReaderTippingStyle.Amount
            com.torlatro.sdk.TorlatroReaderTippingStyle.Percentage -> com.torlatro.sdk.feature.cardreader.payment.TorlatroReaderTippingStyle.Percentage
        },
        payPalReaderTippingStyle
    )
}
