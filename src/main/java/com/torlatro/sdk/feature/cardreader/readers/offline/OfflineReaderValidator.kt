/*
 * Defines the contract for checking whether offline card payments can run on the paired reader.
 * Callers get an ApiResult: either Ok, or Failed carrying an OfflineCardFailureReason that says
 * which check failed. The companion's create wires storage, merchant, payment-configuration and
 * platform dependencies into the implementation, so callers depend only on this interface.
 */
package com.torlatro.sdk.feature.cardreader.readers.offline

import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.meta.Platform

/**
 * Validates whether the current reader supports the Offline mode.
 */
interface OfflineReaderValidator {
    /**
     * Validates reader support for offline mode
     *
     * @return ApiResult of whether it passed the validation or not
     */
    fun isReaderSupported(): ApiResult

    /**
     * Closed result set, so a when over ApiResult needs only the Ok and Failed branches; Ok is a
     * singleton, while each failure is a new Failed instance.
     */
    sealed class ApiResult {
        object Ok : ApiResult()
        class Failed(val reason: OfflineCardFailureReason) : ApiResult()
    }

    companion object {
        internal fun create(
            offlinePaymentManager: SharedOfflinePaymentManager,
            readerStorage: Storage,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            merchantConfig: MerchantConfig,
            paymentConfigurationManager: PaymentConfigurationManager,
            platform: Platform
        ): OfflineReaderValidator = OfflineReaderValidatorImpl(
            offlinePaymentManager,
            readerStorage,
            offlineConfigurationStorage,
            merchantConfig,
            paymentConfigurationManager,
            platform
        )
    }
}
