/*
 * A no-op cache: byPassPaymentConfig stays false because its private setter is never called here,
 * and the provider returns false without invoking action.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.core.user.userconfig.UserConfig

internal class PaymentConfigurationCacheImpl : PaymentConfigurationCache {
    override var byPassPaymentConfig: Boolean = false
        private set

    override fun providePaymentConfigurationResponse(
        user: UserConfig,
        parser: PaymentConfigurationResponseParser,
        action: (PaymentConfigurationManager.Action) -> Unit
    ): Boolean {
        return false
    }
}
