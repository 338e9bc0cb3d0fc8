/*
 * Defines the PayPal offline payment contract on top of SharedOfflinePaymentManager, and a factory
 * that builds its implementation. Approved and declined offline payments are persisted through the
 * two store methods. Forwarding to the server is queued as background work, and analytics events
 * are published on a shared flow. The companion's create builds a PayPalOfflineManagerImpl with a
 * new IO-dispatcher coroutine scope and a fresh PayPalStorePaymentManager, and passes every other
 * dependency through unchanged. The companion's constants name the WorkManager jobs for forwarding
 * and for retention, and the file also provides a shared logger and the default retention period.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline

import androidx.work.WorkManager

import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidationResult
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardWork
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStoreDeclinedPaymentResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStorePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStorePaymentResult
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.meta.Platform

import java.util.Calendar
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow

/**
 * Adds the PayPal-specific members for storing, validating, forwarding and event publishing to the
 * shared contract, and exposes the forward and smart offline fallback components it is built with.
 */
internal interface PayPalOfflinePaymentManager : SharedOfflinePaymentManager {

    /**
     * Stores an offline payment into the persistent storage.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun storeOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        txConfig: TransactionConfig,
        platform: Platform,
        onlineAuthEvent: List<ByteArray>,
        offlineReceiptData: OfflineReceiptData,
        location: LocationData?,
        calendarFactory: () -> Calendar,
    ): PayPalStorePaymentResult

    /**
     * Stores a declined offline payment into the persistent storage.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun storeDeclinedOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        readerEvent: List<ByteArray>,
        descriptors: List<ByteArray>,
        declineReason: MerchantDeclineReason,
        platform: Platform,
        location: LocationData?,
        calendarFactory: () -> Calendar,
    ): PayPalStoreDeclinedPaymentResult

    /**
     * Checks a transaction against the offline rules for the given reader model and returns a
     * result instead of throwing; the caller passes the flag to choose whether a failed validation
     * is also reported.
     */
    fun validateOfflineTransaction(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        doReportValidationFailure: Boolean,
    ): OfflineTransactionValidationResult

    /**
     * Declared to throw the exceptions that come from waiting on a Future, so callers must handle
     * an interrupted or failed enqueue rather than assume the work was scheduled.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun enqueueForwardWork(forwardWork: PayPalForwardWork)

    /**
     * Analytics events.
     */
    val offlinePaymentEventFlow: SharedFlow<PayPalOfflinePaymentEvent>

    /**
     * Takes a single event from the caller; offlinePaymentEventFlow is the stream that collectors
     * observe for these analytics events.
     */
    fun emitOfflinePaymentEvent(event: PayPalOfflinePaymentEvent)

    /**
     * Components
     */
    val forwardPaymentManager: PayPalForwardPaymentManager

    val smartOfflineFallbackManager: SmartOfflineFallbackManager

    companion object {

        /**
         * Each call builds a new implementation with its own CoroutineScope on Dispatchers.IO and
         * its own PayPalStorePaymentManager, so two managers created here do not share that scope
         * or store manager; every other argument is passed through as given.
         */
        internal fun create(
            workManager: WorkManager,
            merchantConfig: MerchantConfig,
            loop: EventsLoop,
            offlinePaymentDatabase: PayPalOfflinePaymentDatabase,
            offlineLimitationsStorage: OfflineLimitationsStorage,
            offlineCustomLimitsStorage: OfflineCustomLimitsStorage,
            offlineAttestation: OfflineAttestation,
            networkModule: NetworkModule,
            platform: Platform,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            translations: Translations,
            reporter: StoreAndForwardAnalyticsReporter,
            smartOfflineFallbackManager: SmartOfflineFallbackManager,
            datadogUtil: DatadogUtil,
        ): PayPalOfflinePaymentManager = PayPalOfflineManagerImpl(
            scope = CoroutineScope(context = Dispatchers.IO),
            workManager = workManager,
            merchantConfig = merchantConfig,
            loop = loop,
            storePaymentManager = PayPalStorePaymentManager.create(),
            offlinePaymentDatabase = offlinePaymentDatabase,
            offlineLimitationsStorage = offlineLimitationsStorage,
            offlineCustomLimitsStorage = offlineCustomLimitsStorage,
            offlineAttestation = offlineAttestation,
            networkModule = networkModule,
            platform = platform,
            offlineConfigurationStorage = offlineConfigurationStorage,
            translations = translations,
            reporter = reporter,
            smartOfflineFallbackManager = smartOfflineFallbackManager,
            datadogUtil = datadogUtil,
        )

        /**
         * Used as a WorkManager tag, which lets forward jobs be looked up or cancelled as a group,
         * separately from the unique-name constants below.
         */
        const val PAYPAL_WORK_TAG_SAF_FORWARD = "paypal_work_manager_tag_saf_forward_worker"
        /**
         * Used as a WorkManager unique work name, which keeps at most one active chain of forward
         * work under this name, so enqueueing again follows the chosen existing-work policy
         * instead of adding a parallel job.
         */
        const val PAYPAL_WORK_UNIQUE_NAME_SAF_FORWARD = "paypal_work_manager_unique_name_saf_forward"
        /**
         * One-off and periodic retention use different unique names, so WorkManager treats them as
         * separate jobs and scheduling one does not replace the other.
         */
        const val PAYPAL_WORK_UNIQUE_NAME_SAF_RETENTION_ONCE = "paypal_work_manager_unique_name_saf_retention_once"
        const val PAYPAL_WORK_UNIQUE_NAME_SAF_RETENTION_PERIODIC = "paypal_work_manager_unique_name_saf_retention_period"
    }
}

/**
 * Created lazily on first access and then reused, so every caller of Log.offlinePayments shares
 * one logger with the "OfflinePayments" tag.
 */
val Log.Companion.offlinePayments: Log by lazy { Log.get("OfflinePayments") }

/**
 * Default retention period of stored payments: five days.
 */
val DEFAULT_RETENTION_SECONDS: Long = TimeUnit.DAYS.toSeconds(5L)
