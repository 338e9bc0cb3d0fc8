/*
 * Declares the smart offline fallback contract: callers record payment outcomes, clear them, and
 * ask whether to force the next payment offline.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline

import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.paypal.PayPalSmartOfflineFallbackManagerImpl
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.paypal.SmartOfflineResultStorage

internal interface SmartOfflineFallbackManager {

    fun registerServiceInteraction(result: SmartOfflineFallbackPaymentRecord)

    fun reset()

    fun shouldForceOffline(durationLimit: Long): Boolean

    companion object {

        /**
         * Each call builds a fresh, empty result storage, so separately created managers share no
         * history.
         */
        fun create(merchantConfig: MerchantConfig): SmartOfflineFallbackManager {
            return PayPalSmartOfflineFallbackManagerImpl(SmartOfflineResultStorage(), merchantConfig)
        }
    }
}
