package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.userconfig.UserConfig

interface PaymentConfigurationCache {
    val byPassPaymentConfig: Boolean

    fun providePaymentConfigurationResponse(
        user: UserConfig,
        parser: PaymentConfigurationResponseParser,
        action: (PaymentConfigurationManager.Action) -> Unit
    ): Boolean
}

/**
 * Returns the default implementation, which never supplies a cached response.
 */
fun createPaymentConfigurationCache(): PaymentConfigurationCache = PaymentConfigurationCacheImpl()
