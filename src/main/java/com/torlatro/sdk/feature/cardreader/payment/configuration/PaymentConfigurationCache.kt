/*
 * Declares the payment configuration cache contract, with a bypass flag and a response provider,
 * plus a factory that returns PaymentConfigurationCacheImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.userconfig.UserConfig

internal interface PaymentConfigurationCache {
    val byPassPaymentConfig: Boolean

    fun providePaymentConfigurationResponse(
        user: UserConfig,
        parser: PaymentConfigurationResponseParser,
        action: (PaymentConfigurationManager.Action) -> Unit
    ): Boolean
}

internal fun createPaymentConfigurationCache(): PaymentConfigurationCache = PaymentConfigurationCacheImpl()
