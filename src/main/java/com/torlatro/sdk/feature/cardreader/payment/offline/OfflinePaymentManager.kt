/*
 * Declares the manager that stores offline card payments and declined ones and hands forward work
 * to WorkManager. It extends the shared offline manager that the availability checks read.
 * storeOfflinePayment builds a TransactionApprovedPayload from reader, transaction and
 * configuration data and may throw NoSuchAlgorithmException or JSONException.
 * storeDeclinedOfflinePayment returns a UUID for the stored decline. Events are published on
 * offlineEventFlow. The companion holds the WorkManager names and tag for retention and forward
 * work, and create wires the implementation from a fresh StorePaymentManager and the caller's
 * storages, attestation, network and analytics dependencies.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import androidx.work.WorkManager
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWork
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StorePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.SharedOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONException
import java.security.NoSuchAlgorithmException
import java.util.UUID

interface OfflinePaymentManager : SharedOfflinePaymentManager {

    fun enqueueForwardWork(forwardWork: ForwardWork)

    val forwardPaymentManager: ForwardPaymentManager
    /**
     * As a SharedFlow, it delivers events emitted after a collector subscribes; any replay depends
     * on how the implementation builds it.
     */
    val offlineEventFlow: SharedFlow<OfflinePaymentEvent>

    /**
     * Takes the raw reader event bytes and the card's receipt data along with transaction and
     * configuration details; userConfig and location may be null. The declared exceptions let Java
     * callers catch algorithm lookup and JSON failures.
     */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun storeOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        txConfig: TransactionConfig,
        platform: Platform,
        readerEvent: List<ByteArray>,
        fciData: OfflineReceiptData,
        location: LocationData?,
    ): TransactionApprovedPayload

    /**
     * Unlike storeOfflinePayment, it takes no TransactionConfig or receipt data. It adds
     * descriptor bytes and the MerchantDeclineReason, and returns a UUID instead of a payload.
     */
    fun storeDeclinedOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        readerEvent: List<ByteArray>,
        descriptors: List<ByteArray>,
        declinedReason: MerchantDeclineReason,
        platform: Platform,
        location: LocationData?,
    ): UUID

    companion object {

        /**
         * These strings are keys for WorkManager work. If a value is changed, work already
         * enqueued under the old value is no longer matched.
         */
        const val WORK_UNIQUE_NAME_SAF_RETENTION_ONCE = "work_manager_unique_name_saf_retention_once"
        const val WORK_UNIQUE_NAME_SAF_RETENTION_PERIODIC = "work_manager_unique_name_saf_retention_period"
        const val WORK_UNIQUE_NAME_SAF_FORWARD = "work_manager_unique_name_saf_forward"
        const val WORK_TAG_SAF_FORWARD = "work_manager_tag_saf_forward_worker"

        /**
         * Each call builds a new StorePaymentManager, while every other dependency is passed
         * through from the caller.
         */
        internal fun create(
            workManager: WorkManager,
            merchantConfig: MerchantConfig,
            loop: EventsLoop,
            offlinePaymentDatabase: OfflinePaymentDatabase,
            offlineLimitationsStorage: OfflineLimitationsStorage,
            offlineCustomLimitsStorage: OfflineCustomLimitsStorage,
            offlineAttestation: OfflineAttestation,
            networkModule: NetworkModule,
            platform: Platform,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            reporter: StoreAndForwardAnalyticsReporter,
        ): OfflinePaymentManager = OfflinePaymentManagerImpl(
            workManager = workManager,
            merchantConfig = merchantConfig,
            loop = loop,
            storePaymentManager = StorePaymentManager.create(),
            offlinePaymentDatabase = offlinePaymentDatabase,
            offlineLimitationsStorage = offlineLimitationsStorage,
            offlineCustomLimitsStorage = offlineCustomLimitsStorage,
            offlineAttestation = offlineAttestation,
            networkModule = networkModule,
            platform = platform,
            offlineConfigurationStorage = offlineConfigurationStorage,
            reporter = reporter,
        )
    }
}
