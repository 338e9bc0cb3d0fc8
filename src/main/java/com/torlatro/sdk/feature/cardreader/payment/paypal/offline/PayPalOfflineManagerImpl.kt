/*
 * Keeps PayPal card payments that were approved or declined offline in a local database and
 * forwards them to the server through WorkManager jobs. Store calls go through the store payment
 * manager, which writes the rows and updates the running totals in the limitations storage. After
 * that, forwarding work is queued and events are emitted on a replaying shared flow. The current
 * org id comes from the merchant authentication state and drives custom limits, cache TTLs, the
 * maximum offline time and retention. The forward manager and both validators receive this
 * instance during construction and call back into it through the manager interface.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.Authentication
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidationResult
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionValidator
import com.torlatro.sdk.feature.cardreader.payment.PayPalOrderTxPurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.authorizationRequestId
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineAvailabilityValidator
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toOfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.paypal.buildPayPalOfflineApprovedRequestJson
import com.torlatro.sdk.feature.cardreader.payment.paypal.buildPayPalOfflineDeclinedRequestJson
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.trackDatadogAction
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardWork
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalApprovedOfflineTransaction
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalDeclinedOfflineTransaction
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStoreDeclinedPaymentResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStorePaymentFailureReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStorePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStorePaymentResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.toOfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.toPayPalStoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.toPayPalStoredPayment
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers.PayPalForwardOfflinePaymentsWorker
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers.PayPalRetentionPeriodWorker
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers.PayPalRetryForwardWorker
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.meta.Platform

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Implements the PayPal offline manager and delegates CoroutineScope to the injected scope, so
 * launchIn(this) in scheduleJobs collects in that scope and stops when it is cancelled.
 */
internal class PayPalOfflineManagerImpl(
    private val scope: CoroutineScope,
    private val workManager: WorkManager,
    private val merchantConfig: MerchantConfig,
    private val loop: EventsLoop,
    private val storePaymentManager: PayPalStorePaymentManager,
    private val offlinePaymentDatabase: PayPalOfflinePaymentDatabase,
    override val offlineLimitationsStorage: OfflineLimitationsStorage,
    private val offlineCustomLimitsStorage: OfflineCustomLimitsStorage,
    private val offlineAttestation: OfflineAttestation,
    private val networkModule: NetworkModule,
    private val platform: Platform,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val translations: Translations,
    private val reporter: StoreAndForwardAnalyticsReporter,
    override val smartOfflineFallbackManager: SmartOfflineFallbackManager,
    private val datadogUtil: DatadogUtil,
) : CoroutineScope by scope, PayPalOfflinePaymentManager {

    private val logger = Log.offlinePayments
    /**
     * Set to the principal id on every LoggedIn state and cleared on logout. While it is null,
     * customLimits is null, setCustomLimits and resetCustomLimits do nothing, retention falls back
     * to the default, and every cache and max-time check returns true.
     */
    var orgId: String? = null

    //region SharedFlow
    private val _offlineEventFlow = MutableSharedFlow<PayPalOfflinePaymentEvent>(
        replay = 5 * 60,
    )

    /**
     * Each read of this getter logs and reports a "observed forward result" analytics event, so
     * reading it repeatedly reports repeatedly. It returns a read-only view of a flow that replays
     * up to 300 (5 * 60) of the most recent events to each new collector.
     */
    override val offlinePaymentEventFlow: SharedFlow<PayPalOfflinePaymentEvent>
        get() {
            logger.d("[SAF] observeOfflineEventFlow")
            reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardObservedForwardResult)
            return _offlineEventFlow.asSharedFlow()
        }
    //endregion

    private val offlinePaymentStorage: PayPalOfflinePaymentStorage
        get() = offlinePaymentDatabase.offlinePaymentStorage

    /**
     * Receives the mutable flow itself, so events emitted by forwarding code reach the same
     * collectors as emitOfflinePaymentEvent. Property initializers run in declaration order, so
     * this is assigned before the init block starts collecting auth state, which may call
     * stopJobs.
     */
    override val forwardPaymentManager: PayPalForwardPaymentManager =
        PayPalForwardPaymentManager.create(
            offlinePaymentManager = this,
            offlinePaymentDatabase = offlinePaymentDatabase,
            offlineLimitationsStorage = offlineLimitationsStorage,
            networkModule = networkModule,
            merchantConfig = merchantConfig,
            workManager = workManager,
            reporter = reporter,
            offlineEventFlow = _offlineEventFlow,
            translations = translations,
            smartOfflineFallbackManager = smartOfflineFallbackManager,
        )

    /**
     * Built with this manager, so availability checks read limits and configuration back through
     * this class.
     */
    private val offlineAvailabilityValidator = OfflineAvailabilityValidator.create(offlinePaymentManager = this)

    /**
     * Also receives this manager, and validateOfflineTransaction only delegates here.
     */
    private val offlineTransactionValidator =
        OfflineTransactionValidator.create(
            translations = translations,
            offlinePaymentManager = this,
            reporter = reporter,
        )

    /**
     * Placed after all property initializers, so forwardPaymentManager and both validators exist
     * before the first authentication state is handled.
     */
    init {
        scheduleJobs()
    }

    /**
     * Queues the batch forward worker under a fixed unique name, choosing the policy from the
     * state of the existing work.
     */
    private fun enqueueBatchForwardWork() {
        // get() on the returned future blocks the calling thread until WorkManager answers.
        val workInfos = workManager.getWorkInfosForUniqueWork("paypal_work_manager_unique_name_saf_forward").get()
        val currentWorkStatus = workInfos?.firstOrNull()?.state
        if (currentWorkStatus == WorkInfo.State.RUNNING) {
            logger.d("[SAF] enqueueBatchForwardWork() skipped - work already running")
            return
        }
        // A pending (ENQUEUED) batch is replaced with a fresh request. Any other state, including
        // no work at all, uses KEEP. With KEEP, unfinished work is left alone and finished work is
        // replaced by the new request.
        val workPolicy =
            if (currentWorkStatus == WorkInfo.State.ENQUEUED) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
        // The policy is computed first, but nothing is queued unless the merchant is fully
        // Authenticated. Other LoggedIn states and LoggedOut return here.
        if (merchantConfig.authenticationState.value !is Authentication.LoggedIn.Authenticated) {
            logger.d("[SAF] enqueueBatchForwardWork() skipped - not authenticated")
            return
        }
        logger.d("[SAF] enqueueBatchForwardWork() state=${workInfos?.firstOrNull()?.state} policy=$workPolicy")
        workManager.enqueueUniqueWork(
            "paypal_work_manager_unique_name_saf_forward",
            workPolicy,
            PayPalForwardOfflinePaymentsWorker.create(),
        )
    }

    // Only DatecsV3 readers may keep a cached configuration while offline
    private fun getCanSkipConfigurationOffline(readerModel: ReaderModel): Boolean {
        // Used only by shouldInvalidateReaderConfigurationCache. Every model except DatecsV3
        // always invalidates the cached reader configuration.
        return when (readerModel) {
            ReaderModel.DatecsV3 -> true

            else -> false
        }
    }

    /**
     * orgId is taken for every LoggedIn subtype, not only Authenticated ones. A non-Authenticated
     * LoggedIn state stops the jobs but keeps the org id.
     */
    private fun onLoggedIn(loggedIn: Authentication.LoggedIn) {
        orgId = loggedIn.userConfig.principalId()
        when (loggedIn) {
            is Authentication.LoggedIn.Authenticated -> {
                if (isBetaFlagEnabled) {
                    startJobs()
                }
            }
            else -> stopJobs()
        }
    }

    /**
     * Jobs are stopped before orgId is cleared.
     */
    private fun onLoggedOut() {
        stopJobs()
        orgId = null
    }

    /**
     * Handles each emitted authentication state. States that are neither LoggedIn nor LoggedOut
     * are ignored.
     */
    private fun scheduleJobs() {
        merchantConfig.authenticationState.onEach { state ->
            logger.d("[SAF] Authentication state: $state")
            when (state) {
                is Authentication.LoggedIn -> onLoggedIn(state)
                is Authentication.LoggedOut -> onLoggedOut()
                else -> {}
            }
        }.launchIn(this)
    }

    /**
     * Runs retention first so that expired rows are swept, then queues the batch forward. Nothing
     * runs when the beta flag is off.
     */
    private fun startJobs() {
        if (!isBetaFlagEnabled) return
        logger.d("[SAF] startJobs()")
        enqueueRetentionWork()
        enqueueBatchForwardWork()
    }

    /**
     * Cancels only work carrying the forward-worker tag and stops the in-process forward queue.
     * Work queued under unique names is affected only if it carries that tag.
     */
    fun stopJobs() {
        logger.d("[SAF] stopJobs()")
        workManager.cancelAllWorkByTag("paypal_work_manager_tag_saf_forward_worker")
        forwardPaymentManager.stopForwardQueue()
    }

    /**
     * Track expired transactions. This method happens for both stored and declined offline payments
     */
    private fun trackExpiredOfflineTransactions(currentTimeInMS: Long) {
        // Both lists are read before anything is deleted, so this must run before the storages'
        // deleteAllExpired. Otherwise it finds nothing to report.
        val expiredOfflinePayments =
            offlinePaymentDatabase.offlinePaymentStorage.getAllExpired(currentTimeInMS)
        val expiredDeclinedPayments =
            offlinePaymentDatabase.declinedOfflinePaymentStorage.getAllExpired(currentTimeInMS)

        for (payment in expiredOfflinePayments) {
            // retentionPeriod is the payment's age in milliseconds at report time. For example, a
            // payment stored at 1_000 and reported at 61_000 gives 60_000.
            reporter.report(
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedExpiredTransaction(
                    paymentSessionId = payment.paymentSessionId,
                    localTransactionId = payment.localTransactionId,
                    sdkApproved = true,
                    retentionPeriod = System.currentTimeMillis() - payment.localTransactionTime,
                ),
            )

            // Only approved payments emit an Expired event. Declined ones are only reported to
            // analytics.
            emitOfflinePaymentEvent(PayPalOfflinePaymentEvent.Expired(payment.localTransactionId))
        }

        for (payment in expiredDeclinedPayments) {
            // Declined rows use their local transaction id for both the session id and the local
            // id.
            reporter.report(
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedExpiredTransaction(
                    paymentSessionId = payment.localTransactionId,
                    localTransactionId = payment.localTransactionId,
                    sdkApproved = false,
                    retentionPeriod = System.currentTimeMillis() - payment.localTransactionTime,
                ),
            )
        }
    }

    // region PayPalOfflinePaymentManager
    override val isBetaFlagEnabled: Boolean
        get() = !Build.isTorlatroTerminal()

    /**
     * The limits are looked up per org id, so they are null when no org is logged in.
     */
    override val customLimits: OfflinePaymentLimits? get() =
        orgId?.let { offlineCustomLimitsStorage.getOfflineCustomLimits(it) }

    /**
     * Lists only approved stored payments. Declined payments are not included.
     */
    override val offlinePayments: List<OfflinePaymentInfo> get() {
        return offlinePaymentStorage.getAll().map {
            it.toOfflinePaymentInfo()
        }
    }

    /**
     * Returns null when no approved payment is stored, which isExceedMaxOfflineTime treats as
     * "now".
     */
    override fun getOldestTransactionTime(): Long? =
        offlinePaymentDatabase.offlinePaymentStorage.getOldestTransactionTime()

    /**
     * Returns true when the oldest stored payment is older than the org's max offline time. For
     * example, with a max of 86_400 s (86_400_000 ms), a payment stored 25 h ago (90_000_000 ms)
     * gives true. When there are no payments, oldestTime equals now, so the age is 0 and the
     * result is false. A missing org id or a missing max time returns true.
     */
    override fun isExceedMaxOfflineTime(oldestTransactionTime: Long?): Boolean {
        val currentTimeInMillisecond = platform.clock.currentWallTime
        val oldestTime = oldestTransactionTime ?: currentTimeInMillisecond
        val orgId = orgId ?: return true
        return offlineConfigurationStorage.getOfflineMaxTime(orgId)?.let {
            var offlineMaxTimeInMillis = TimeUnit.SECONDS.toMillis(it)
            (currentTimeInMillisecond - oldestTime) > offlineMaxTimeInMillis
        } ?: true
    }

    /**
     * A missing org id returns true. While any stored payment has not yet been attempted, the
     * cache is kept (false) whatever its age. Without a TTL the answer is true. Otherwise the
     * cache expires once its age exceeds the TTL, e.g. a TTL of 3_600 s means more than 3_600_000
     * ms old.
     */
    override fun shouldInvalidatePaymentConfigurationCache(cacheTimestamp: Long): Boolean {
        val orgId = orgId ?: return true
        if (offlinePaymentDatabase.offlinePaymentStorage.getTotalCountUnattempted() > 0) return false
        return offlineConfigurationStorage.getOfflineCacheTTL(orgId)?.let { ttl ->
            val currentTimeInMillisecond = platform.clock.currentWallTime
            (currentTimeInMillisecond - cacheTimestamp) > TimeUnit.SECONDS.toMillis(ttl)
        } ?: true
    }

    /**
     * Order matters. A missing org id or TTL invalidates even while unattempted payments exist.
     * Unattempted payments then keep the cache even if it is null or the versions differ. After
     * that, a null configuration, a model other than DatecsV3, a changed software or firmware
     * version, or an age above the TTL each invalidate.
     */
    override fun shouldInvalidateReaderConfigurationCache(
        configuration: ReaderConfiguration?,
        info: CardReaderInfo,
    ): Boolean {
        val orgId = orgId ?: return true
        val ttlInSec = offlineConfigurationStorage.getOfflineCacheTTL(orgId) ?: return true

        if (offlinePaymentDatabase.offlinePaymentStorage.getTotalCountUnattempted() > 0) return false
        if (configuration == null) return true
        if (!getCanSkipConfigurationOffline(info.model)) return true
        if (info.software.softwareVersionName != configuration.softwareVersion) return true
        if (info.software.firmwareVersion != configuration.firmwareVersion) return true

        return (platform.clock.currentWallTime - configuration.timestamp) > TimeUnit.SECONDS.toMillis(ttlInSec)
    }

    /**
     * Read when each payment is stored and passed into the transaction, so a payment keeps the
     * retention that was in effect when it was stored.
     */
    override val retentionSeconds: Long get() {
        val orgId = orgId ?: return DEFAULT_RETENTION_SECONDS
        return offlineConfigurationStorage.getOfflineRetentionTime(orgId) ?: DEFAULT_RETENTION_SECONDS
    }

    /**
     * Counts by loading every declined row.
     */
    override val totalDeclinedPayments: Int get() {
        return offlinePaymentDatabase.declinedOfflinePaymentStorage.getAll().size
    }

    /**
     * Read from the running totals in the limitations storage, not summed from the database.
     * deleteAllExpired resyncs those totals.
     */
    override val totalStoredAmount: Long get() {
        return offlineLimitationsStorage.totalAmount
    }

    /**
     * Checks approved and declined tables, so an id present in either counts as existing.
     */
    override fun paymentExists(authorizationRequestId: String): Boolean {
        return offlinePaymentDatabase.offlinePaymentStorage.exists(authorizationRequestId) ||
            offlinePaymentDatabase.declinedOfflinePaymentStorage.exists(authorizationRequestId)
    }

    /**
     * The && short-circuits, so attestation runs only when the beta flag is on. checkAttestation
     * runs it unconditionally.
     */
    override val isDeviceSupported: Boolean get() =
        isBetaFlagEnabled && offlineAttestation.isDeviceSupported() == OfflineAttestation.Result.Ok

    /**
     * Uses the first offline config whose reader model matches, skipping null entries. No matching
     * config, or no entry-mode list, returns false.
     */
    override fun isEntryModeSupported(
        paymentConfiguration: PaymentConfiguration,
        readerModel: ReaderModel,
        entryMode: String,
    ): Boolean {
        val paymentOfflineConfig =
            paymentConfiguration.offlineConfigs.find {
                it?.readerModel == readerModel
            }
        return paymentOfflineConfig?.approveEntryModes?.contains(entryMode) ?: false
    }

    /**
     * Online processing always needs a network. OFFLINE and AUTO need one unless an offline config
     * was found and the beta flag is on.
     */
    override fun isNetworkPrerequisite(
        processingMode: ProcessingMode,
        isOfflineConfigFound: Boolean,
    ): Boolean = when (processingMode) {
        ProcessingMode.ONLINE -> true
        ProcessingMode.OFFLINE, ProcessingMode.AUTO -> if (isOfflineConfigFound && isBetaFlagEnabled) false else true
    }

    /**
     * The limits are reported to analytics even when no org is logged in, but they are saved only
     * under the current org id.
     */
    override fun setCustomLimits(offlinePaymentLimits: OfflinePaymentLimits) {
        reporter.report(
            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardSetLimits(
                maxTotalAmount = offlinePaymentLimits.maxTotalAmount,
                maxTxAmount = offlinePaymentLimits.maxTransactionAmount,
            ),
        )
        orgId?.let {
            offlineCustomLimitsStorage.setOfflineCustomLimits(
                userId = it,
                limits = offlinePaymentLimits,
            )
        }
    }

    /**
     * Does nothing when no org is logged in.
     */
    override fun resetCustomLimits() {
        orgId?.let { offlineCustomLimitsStorage.resetOfflineCustomLimits(userId = it) }
    }

    override fun checkAttestation(): OfflineAttestation.Result {
        return offlineAttestation.isDeviceSupported()
    }

    /**
     * The one-time request uses REPLACE, so each call queues a fresh immediate sweep in place of a
     * pending one. The periodic request uses KEEP, so repeated calls do not restart its schedule.
     */
    override fun enqueueRetentionWork() {
        logger.d("[SAF] enqueueRetentionWork()")
        workManager.enqueueUniqueWork(
            "paypal_work_manager_unique_name_saf_retention_once",
            ExistingWorkPolicy.REPLACE,
            PayPalRetentionPeriodWorker.oneTimeWorkRequest(),
        )
        workManager.enqueueUniquePeriodicWork(
            "paypal_work_manager_unique_name_saf_retention_period",
            ExistingPeriodicWorkPolicy.KEEP,
            PayPalRetentionPeriodWorker.periodicWorkRequest(),
        )
    }

    /**
     * Clears both tables and resets the running totals, without emitting events or reporting
     * analytics.
     */
    override fun deleteAll() {
        offlinePaymentStorage.deleteAll()
        offlinePaymentDatabase.declinedOfflinePaymentStorage.deleteAll()
        offlineLimitationsStorage.reset()
    }

    /**
     * One timestamp is used for reporting and for both deletions. After the approved rows are
     * deleted, the running totals are rebuilt from what remains. The returned count covers
     * approved payments only. The declined deletion count is not returned.
     */
    override fun deleteAllExpired(): Int {
        val currentTimeInMillisecond = platform.clock.currentWallTime

        trackExpiredOfflineTransactions(currentTimeInMillisecond)

        val offlinePayment = offlinePaymentStorage
        val num = offlinePayment.deleteAllExpired(currentTimeInMillisecond)
        offlineLimitationsStorage.syncWithDatabase(
            totalCount = offlinePayment.getTotalCount(),
            totalAmount = offlinePayment.getTotalAmount(),
        )
        offlinePaymentDatabase.declinedOfflinePaymentStorage.deleteAllExpired(
            currentTimeInMillisecond,
        )
        return num
    }

    override fun checkAccountEligible(offlineConfig: OfflineConfig): OfflineAvailabilityValidator.ApiResult {
        return offlineAvailabilityValidator.checkAccountEligible(offlineConfig)
    }

    /**
     * A null amount is checked as 0.
     */
    override fun checkAvailability(
        amount: Long?,
        offlineConfig: OfflineConfig?,
    ): OfflineAvailabilityValidator.ApiResult {
        return offlineAvailabilityValidator.checkAvailability(amount ?: 0L, offlineConfig)
    }

    /**
     * tryEmit does not suspend, so this can be called from non-coroutine code. Its return value is
     * ignored, so an event that cannot be buffered is dropped.
     */
    override fun emitOfflinePaymentEvent(
        event: PayPalOfflinePaymentEvent,
    ) {
        logger.d("[SAF] Emit PayPalOfflinePaymentEvent: $event")
        event.trackDatadogAction(datadogUtil)
        _offlineEventFlow.tryEmit(event)
    }

    /**
     * Blocks on the WorkManager query like enqueueBatchForwardWork. While a batch is RUNNING, it
     * queues a single retry worker with zero delay under a name built from the transaction id.
     * KEEP then stops repeated calls for the same id from stacking. Otherwise it falls through to
     * the batch worker, which still requires authentication.
     */
    override fun enqueueForwardWork(
        forwardWork: PayPalForwardWork,
    ) {
        val workInfos =
            workManager.getWorkInfosForUniqueWork("paypal_work_manager_unique_name_saf_forward").get()
        val currentWorkStatus = workInfos?.firstOrNull()?.state
        if (currentWorkStatus == WorkInfo.State.RUNNING) {
            logger.d("[SAF] A existing worker is already RUNNING, schedule single RetryForwardWorker(delay=0) $forwardWork")
            workManager.enqueueUniqueWork(
                "forward_tx_work_" + forwardWork.localTransactionId,
                ExistingWorkPolicy.KEEP,
                PayPalRetryForwardWorker.create(forwardWork, 0L),
            )
        } else {
            logger
                .d("[SAF] Not existing Worker is RUNNING, Enqueue PayPalForwardOfflinePaymentsWorker")
            enqueueBatchForwardWork()
        }
    }
// endregion

    override fun storedDebugPayment(payment: StoredPayment) {
        // Writes straight into storage, bypassing the store payment manager and validation, then
        // adds the amount to the running totals and queues forwarding.
        val storedPayment =
            payment.toPayPalStoredPayment()
        offlinePaymentDatabase.offlinePaymentStorage.store(storedPayment)
        offlineLimitationsStorage.onTransactionInserted(payment.amount)
        enqueueBatchForwardWork()
    }

    override fun storedDebugDeclinedPayment(payment: StoredDeclinedPayment) {
        val storedDeclinedPayment =
            payment.toPayPalStoredDeclinedPayment()
        // Declined rows update only the declined counter in the limitations storage. The amount is
        // not added.
        offlinePaymentDatabase.declinedOfflinePaymentStorage.store(storedDeclinedPayment)
        offlineLimitationsStorage.onDeclinedTransactionInserted()
        enqueueBatchForwardWork()
    }

    override fun validateOfflineTransaction(
        transactionInfo: TransactionInfo,
        readerModel: ReaderModel,
        doReportValidationFailure: Boolean,
    ): OfflineTransactionValidationResult =
        offlineTransactionValidator.validateOfflineTransaction(
            transactionInfo = transactionInfo,
            readerModel = readerModel,
            doReportFailure = doReportValidationFailure,
        )

    /**
     * Only a PayPalOrderTxPurchaseInfo with a non-null userConfig is stored. Any other input
     * returns Failed with INVALID_DATA and emits no event and no report. The platform parameter
     * shadows the property, so the transaction is built with the caller's platform.
     */
    override fun storeOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        txConfig: TransactionConfig,
        platform: Platform,
        onlineAuthEvent: List<ByteArray>,
        offlineReceiptData: OfflineReceiptData,
        location: LocationData?,
        calendarFactory: () -> Calendar,
    ): PayPalStorePaymentResult {
        return if (transactionInfo is PayPalOrderTxPurchaseInfo && userConfig != null) {
            val result =
                storePaymentManager.storePayment(
                    transaction =
                    PayPalApprovedOfflineTransaction(
                        userConfig = userConfig,
                        readerInfo = readerInfo,
                        transactionInfo = transactionInfo,
                        txConfig = txConfig,
                        platform = platform,
                        onlineAuthEvent = onlineAuthEvent,
                        offlinePaymentStorage = offlinePaymentStorage,
                        offlineLimitationsStorage = offlineLimitationsStorage,
                        offlineReceiptData = offlineReceiptData,
                        retentionSeconds = retentionSeconds,
                        location = location,
                        orderRequest = buildPayPalOfflineApprovedRequestJson(
                            transactionInfo = transactionInfo,
                            txConfig = txConfig,
                            onlineAuthEvent = onlineAuthEvent,
                            location = location,
                            calendarFactory = calendarFactory,
                            merchantId = userConfig.principalId(),
                        ),
                    ),
                )
            // On success, forwarding is queued first, then the Stored event is emitted. After that
            // the analytics report reads the totals, which already include this payment.
            when (result) {
                is PayPalStorePaymentResult.Stored -> {
                    val localTransactionId = result.authorizationRequestId
                    enqueueForwardWork(PayPalForwardWork.ApprovedPayment(localTransactionId))
                    logger.d("[SAF] Emit PayPalOfflinePaymentEvent.Stored")

                    emitOfflinePaymentEvent(
                        PayPalOfflinePaymentEvent.Stored(
                            authorizationRequestId = localTransactionId,
                            storedAtMs = result.storedAtMs,
                        ),
                    )
                    reporter.report(
                        StoreAndForwardAnalyticsReporter.Event.StoreAndForwardStoredTransaction(
                            transactionInfo = transactionInfo,
                            readerInfo = readerInfo,
                            localTransactionId = localTransactionId,
                            sdkApproved = true,
                            totalOfflineCount = offlineLimitationsStorage.totalCount,
                            totalOfflineAmount = offlineLimitationsStorage.totalAmount,
                        ),
                    )
                }

                is PayPalStorePaymentResult.Failed -> {
                    // A failed store emits StoreFailed with the reason translated for display,
                    // reports the raw reason name, and queues no forwarding.
                    val localTransactionId = result.authorizationRequestId
                    logger.d("[SAF] Emit PayPalOfflinePaymentEvent.StoreFailed - ${result.reason}")
                    emitOfflinePaymentEvent(
                        PayPalOfflinePaymentEvent.StoreFailed(
                            localTransactionId,
                            result.reason.toOfflineTransactionFailureReason(translations),
                        ),
                    )
                    reporter.report(
                        StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedStore(
                            transactionInfo = transactionInfo,
                            readerInfo = readerInfo,
                            localTransactionId = localTransactionId,
                            sdkApproved = true,
                            storeFailedReason = result.reason.toString(),
                        ),
                    )
                }
            }
            result
        } else {
            // Uses the transaction's authorization request id as a string as the local id.
            PayPalStorePaymentResult.Failed(
                transactionInfo.authorizationRequestId().toString(),
                PayPalStorePaymentFailureReason.INVALID_DATA,
            )
        }
    }

    /**
     * Follows the same input rule as storeOfflinePayment. No PayPalOfflinePaymentEvent is emitted
     * for declined payments, and the reports carry a null local transaction id.
     */
    override fun storeDeclinedOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        readerEvent: List<ByteArray>,
        descriptors: List<ByteArray>,
        declineReason: MerchantDeclineReason,
        platform: Platform,
        location: LocationData?,
        calendarFactory: () -> Calendar,
    ): PayPalStoreDeclinedPaymentResult {
        return if (transactionInfo is PayPalOrderTxPurchaseInfo && userConfig != null) {
            // Reported before storing, so the cancellation is recorded whether or not the store
            // succeeds.
            reporter.report(
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardCancelledBySDK(
                    transactionInfo = transactionInfo,
                    readerInfo = readerInfo,
                    reason = declineReason.name,
                ),
            )
            val result =
                storePaymentManager.storeDeclinedPayment(
                    transaction =
                    PayPalDeclinedOfflineTransaction(
                        userConfig = userConfig,
                        transactionInfo = transactionInfo,
                        descriptors = descriptors,
                        readerEvent = readerEvent,
                        declineReason = declineReason,
                        amount = transactionInfo.amount(),
                        platform = platform,
                        declinedOfflinePaymentStorage = offlinePaymentDatabase.declinedOfflinePaymentStorage,
                        offlineLimitationsStorage = offlineLimitationsStorage,
                        retentionSeconds = retentionSeconds,
                        location = location,
                        orderRequest = buildPayPalOfflineDeclinedRequestJson(
                            transactionInfo = transactionInfo,
                            descriptors = descriptors,
                            readerEvent = readerEvent,
                            location = location,
                            declineReason = declineReason.name,
                            calendarFactory = calendarFactory,
                            merchantId = userConfig.principalId(),
                        ),
                    ),
                )
            when (result) {
                is PayPalStoreDeclinedPaymentResult.Stored -> {
                    val localTransactionId = result.authorizationRequestId
                    // Declined payments are forwarded through the same path as approved ones,
                    // using the declined work variant.
                    enqueueForwardWork(PayPalForwardWork.DeclinedPayment(localTransactionId))
                    reporter.report(
                        StoreAndForwardAnalyticsReporter.Event.StoreAndForwardStoredTransaction(
                            transactionInfo = transactionInfo,
                            readerInfo = readerInfo,
                            localTransactionId = null,
                            sdkApproved = false,
                            sdkDeclineReason = declineReason.name,
                        ),
                    )
                }

                is PayPalStoreDeclinedPaymentResult.Failed -> {
                    // A failed declined store is only reported and queues no forwarding.
                    reporter.report(
                        StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedStore(
                            transactionInfo = transactionInfo,
                            readerInfo = readerInfo,
                            localTransactionId = null,
                            sdkApproved = false,
                            storeFailedReason = result.reason.toString(),
                        ),
                    )
                }
            }
            result
        } else {
            // Reached when the transaction is not a PayPal order or there is no user config.
            // Nothing is reported in this case.
            PayPalStoreDeclinedPaymentResult.Failed(
                transactionInfo.authorizationRequestId().toString(),
                PayPalStorePaymentFailureReason.INVALID_DATA,
            )
        }
    }
}
