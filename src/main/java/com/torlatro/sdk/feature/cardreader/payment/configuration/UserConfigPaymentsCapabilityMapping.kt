/*
 * Converts an optional reader config into the reader payment configuration, building a gratuity
 * part and an offline part independently. Each part is null when the receiver or its own section
 * is null, so a null config yields a configuration with both parts null. Missing scalar fields
 * fall back to the constants at the bottom of the file or to fixed defaults: gratuity available
 * true, offline available false.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.ReaderConfig

internal fun ReaderConfig?.toReaderPaymentConfiguration(): PaymentConfigurationResponse.ReaderPaymentConfiguration {
    // Example: a config with gratuity set but no offline section gives a configuration whose
    // readerOfflineConfiguration is null.
    val gratuityConfiguration: PaymentConfigurationResponse.GratuityConfiguration? = this?.gratuity?.let {
        PaymentConfigurationResponse.GratuityConfiguration(
            isGratuityAvailable = it.available ?: true,
            style = it.type ?: DEFAULT_GRATUITY_TYPE,
            availableStyles = it.types?.map {
                // Each listed style is copied field by field. Only minPaVersion gets a default, so
                // the other fields pass through as they are, nulls included.
                PaymentConfigurationResponse.GratuityStyle(
                    style = it.type,
                    allowCents = it.allowCents,
                    defaultPercentages = it.predefinedPercentages,
                    minimumVersion = it.minPaVersion ?: DEFAULT_MIN_PA_VERSION
                )
            } ?: emptyList(),
            currencyExponent = (it.currencyExponent ?: DEFAULT_CURRENCY_EXPONENT)
        )
    }

    // An offline section with no storage or approve policy still produces a configuration. Those
    // two fields are then null, and isAvailable defaults to false when unset.
    val readerOfflineConfiguration: PaymentConfigurationResponse.ReaderOfflineConfiguration? = this?.offline?.let {
        PaymentConfigurationResponse.ReaderOfflineConfiguration(
            isAvailable = it.available ?: false,
            storagePolicy = it.storagePolicy?.let { storagePolicy ->
                PaymentConfigurationResponse.OfflineStoragePolicy(
                    countLimit = storagePolicy.countLimit,
                    amountLimit = storagePolicy.amountLimit
                )
            },
            approvePolicy = it.approvePolicy?.let { approvePolicy ->
                // the first value is not taken from the reader config and stays 0
                PaymentConfigurationResponse.OfflineApprovePolicy(
                    0L,
                    amountMax = approvePolicy.amountMax,
                    tvrMask = approvePolicy.tvrMask,
                    tsiMask = approvePolicy.tsiMask,
                    entryModes = approvePolicy.cardEntryModes,
                    disallowedAids = approvePolicy.disallowedAid,
                    unexpiredApplication = approvePolicy.unexpiredApplication
                )
            }
        )
    }
    return PaymentConfigurationResponse.ReaderPaymentConfiguration(
        gratuityConfiguration = gratuityConfiguration,
        readerOfflineConfiguration = readerOfflineConfiguration
    )
}

/**
 * Used when the gratuity section has no type of its own.
 */
private const val DEFAULT_GRATUITY_TYPE = "EXTRA_AMOUNT"
/**
 * Kept as a string, like the currencyExponent it stands in for when that value is absent.
 */
private const val DEFAULT_CURRENCY_EXPONENT = "02"
/**
 * Fills in each gratuity style that has no minPaVersion.
 */
private const val DEFAULT_MIN_PA_VERSION = "1.0.0"
