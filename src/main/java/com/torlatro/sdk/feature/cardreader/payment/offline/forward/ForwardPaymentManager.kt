/*
 * Declares the contract for forwarding stored offline payments, plus a factory that wires
 * dependencies into ForwardPaymentManagerImpl. doForward and retryForward both report a
 * ForwardWorkerResult, which ForwardOfflinePaymentsWorker turns into WorkManager success or retry.
 * stopForwardQueue is the only non-suspending member.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.WorkManager
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow

interface ForwardPaymentManager {
    /**
     * Takes a single ForwardWork item, approved or declined and keyed by local transaction id, and
     * reports its outcome in the same result type as doForward.
     */
    suspend fun retryForward(forwardWork: ForwardWork): ForwardWorkerResult

    suspend fun doForward(): ForwardWorkerResult

    fun stopForwardQueue()

    companion object {
        // Passes every argument through in the same order and appends Dispatchers.IO, so instances
        // built here always get the IO dispatcher.
        fun create(
            offlinePaymentManager: OfflinePaymentManager,
            offlinePaymentDatabase: OfflinePaymentDatabase,
            offlineLimitationsStorage: OfflineLimitationsStorage,
            networkModule: NetworkModule,
            merchantConfig: MerchantConfig,
            platform: Platform,
            workManager: WorkManager,
            reporter: StoreAndForwardAnalyticsReporter,
            offlineEventFlow: MutableSharedFlow<OfflinePaymentEvent>,
        ): ForwardPaymentManager = ForwardPaymentManagerImpl(
            offlinePaymentManager,
            offlinePaymentDatabase,
            offlineLimitationsStorage,
            networkModule,
            merchantConfig,
            platform,
            workManager,
            reporter,
            offlineEventFlow,
            Dispatchers.IO
        )
    }
}
