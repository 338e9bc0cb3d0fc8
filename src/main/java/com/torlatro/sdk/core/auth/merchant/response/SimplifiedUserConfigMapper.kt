/*
 * Converts the nested account, experiments and card-reader response into the flat
 * SimplifiedUserConfig, using empty sets or maps where optional response parts are null.
 */
package com.torlatro.sdk.core.auth.merchant.response

import com.torlatro.sdk.core.auth.TokenProviderStatus
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.TransactionConfigEntry
import com.torlatro.sdk.core.user.userconfig.SimplifiedUserConfig

/**
 * Account type selection is not read from the response, so every mapped config gets this fixed
 * value.
 */
private const val DEFAULT_ACCOUNT_TYPE_SELECTION_ENABLED = false

/**
 * Amount limits are rekeyed through CurrencyCode.fromCode and each inner entry is cut to its min
 * and max, while the raw map is kept as amountLimits. For example, a null gratuity gives a null
 * maximumGratuityPercentage. Transaction references always start empty and the token status is
 * always VALID_TOKEN.
 */
internal fun SimplifiedUserConfigResponse.toSimplifiedUserConfig(): SimplifiedUserConfig =
    SimplifiedUserConfig(
        merchantReference = account.accountId,
        experiments = experiments.experiments?.toSet() ?: emptySet(),
        currencyCode = CurrencyCode.fromCode(cardReader.currency),
        transactionReferences = emptyMap(),
        sourceLimits = cardReader.amountLimits?.mapKeys { CurrencyCode.fromCode(it.key) }
            ?.mapValues { currencyEntry -> currencyEntry.value.mapValues { TransactionConfigEntry(it.value.min, it.value.max) } }
            ?: emptyMap(),
        sourceEnabled = cardReader.enabled,
        readerProvisioning = cardReader.readerProvisioning,
        installments = cardReader.installments,
        amountLimits = cardReader.amountLimits,
        accountTypeSelectionEnabled = DEFAULT_ACCOUNT_TYPE_SELECTION_ENABLED,
        offlineLimits = cardReader.offline,
        tokenProviderStatus = TokenProviderStatus.VALID_TOKEN,
        readerSettings = cardReader.readerSettings?.mapKeys { it.key } ?: emptyMap(),
        maximumGratuityPercentage = cardReader.gratuity?.maxPercentage?.toString(),
        networkTimeoutSeconds = cardReader.networkTimeoutSeconds,
        )
