@file:JvmName("PaymentMethodValidatorKt")

package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.core.user.userconfig.UserConfig

private const val PAYMENT_METHOD_CARD = "EMV"

/**
 * Produces one configuration per entry of each currency's map. A missing min or max becomes 0,
 * which the validator rejects.
 */
fun UserConfig.toPaymentMethodConfiguration() = configByCurrency.flatMap { entry ->
    entry.value.toList().map {
        PaymentMethodConfiguration(
            it.first,
            entry.key.name,
            it.second.minTransactionAmount ?: 0,
            it.second.maxTransactionAmount ?: 0
        )
    }
}
