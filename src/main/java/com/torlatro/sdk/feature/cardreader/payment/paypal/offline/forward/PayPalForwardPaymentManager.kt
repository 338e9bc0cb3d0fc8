/*
 * Defines how stored offline PayPal payments are forwarded. Two suspend calls each return a
 * ForwardWorkerResult: one works on the queue as a whole, the other on a single PayPalForwardWork
 * item. A non-suspending call stops the queue. The companion factory always builds
 * PayPalForwardPaymentManagerImpl. It passes the caller's dependencies through unchanged and fixes
 * the coroutine dispatcher to Dispatchers.IO.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward

import androidx.work.WorkManager

import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWorkerResult
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow

internal interface PayPalForwardPaymentManager {

    suspend fun doForward(): ForwardWorkerResult

    /**
     * The work item gives the payment's localTransactionId and its approved or declined type.
     */
    suspend fun retryForward(forwardWork: PayPalForwardWork): ForwardWorkerResult

    fun stopForwardQueue()

    companion object {
        fun create(
            offlinePaymentManager: PayPalOfflinePaymentManager,
            offlinePaymentDatabase: PayPalOfflinePaymentDatabase,
            offlineLimitationsStorage: OfflineLimitationsStorage,
            networkModule: NetworkModule,
            merchantConfig: MerchantConfig,
            workManager: WorkManager,
            reporter: StoreAndForwardAnalyticsReporter,
            offlineEventFlow: MutableSharedFlow<PayPalOfflinePaymentEvent>,
            translations: Translations,
            smartOfflineFallbackManager: SmartOfflineFallbackManager
        ): PayPalForwardPaymentManager {
            // The arguments are positional, so their order must match the implementation's
            // constructor. Dispatchers.IO is inserted just before smartOfflineFallbackManager, so
            // callers of create cannot choose the dispatcher.
            return PayPalForwardPaymentManagerImpl(
                offlinePaymentManager,
                offlinePaymentDatabase,
                offlineLimitationsStorage,
                networkModule,
                merchantConfig,
                workManager,
                reporter,
                offlineEventFlow,
                translations,
                Dispatchers.IO,
                smartOfflineFallbackManager
            )
        }
    }
}
