@file:JvmName("PaymentMethodValidatorKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.core.user.userconfig.DetailedUserConfig
import com.torlatro.sdk.core.user.userconfig.SimplifiedUserConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig

private const val PAYMENT_METHOD_CARD = "EMV"

/**
 * Produces one configuration per entry of each currency's map (the detailed user config's, or the
 * simplified one's amount limits). A missing min or max becomes 0,
 * which the validator rejects.
 */
internal fun UserConfig.toPaymentMethodConfiguration() = ((this as? DetailedUserConfig)?.configByCurrency ?: (this as? SimplifiedUserConfig)?.sourceLimits).orEmpty().flatMap { entry ->
    entry.value.toList().map {
        PaymentMethodConfiguration(
            it.first,
            entry.key?.name.orEmpty(),
            it.second.minTransactionAmount ?: 0,
            it.second.maxTransactionAmount ?: 0
        )
    }
}
