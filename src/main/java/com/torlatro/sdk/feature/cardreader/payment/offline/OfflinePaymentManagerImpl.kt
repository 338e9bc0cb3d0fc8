/*
 * Stores card payments taken without a network connection and schedules their later upload, and
 * only turns the feature on for a logged-in user whose beta features include
 * "android-sdk-store-and-forward" on a device that is not a Torlatro Terminal. A user-config
 * observer sets the shared state (orgId, betaFlagEnabled, isJobStarted) on login and logout, and
 * starts or cancels the WorkManager jobs for forwarding and retention. Approved and declined
 * payments go through StorePaymentManager into the database, are queued for forwarding, and are
 * reported to analytics; approvals also go out on a replaying event flow shared with
 * ForwardPaymentManager. The remaining members read orgId-scoped configuration to answer questions
 * about limits, retention, maximum offline time and whether cached configuration may be reused.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineCustomLimitsStorage
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.localTransactionId
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toOfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.attestation.OfflineAttestation
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWork
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestForwardOfflinePayments
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestCheckRetentionOneTime
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestCheckRetentionPeriodic
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.workRequestRetryForward
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.ApprovedOfflineTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.store.DeclinedOfflineTransaction
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StorePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.meta.Platform
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONException

/**
 * Properties are initialized in declaration order before the init block runs, so
 * forwardPaymentManager and offlineAvailabilityValidator already exist when the user-config
 * observer is registered.
 */
internal class OfflinePaymentManagerImpl(
    private val workManager: WorkManager,
    private val merchantConfig: MerchantConfig,
    private val loop: EventsLoop,
    private val storePaymentManager: StorePaymentManager,
    private val offlinePaymentDatabase: OfflinePaymentDatabase,
    override val offlineLimitationsStorage: OfflineLimitationsStorage,
    private val offlineCustomLimitsStorage: OfflineCustomLimitsStorage,
    private val offlineAttestation: OfflineAttestation,
    private val networkModule: NetworkModule,
    private val platform: Platform,
    private val offlineConfigurationStorage: OfflineConfigurationStorage,
    private val reporter: StoreAndForwardAnalyticsReporter
) : OfflinePaymentManager {

    /**
     * Holds the principal id of the logged-in user, or null after logout. While it is null,
     * customLimits returns null, retentionSeconds uses the default, limit changes are not saved,
     * isExceedMaxOfflineTime returns true and both cache checks ask for invalidation.
     */
    var orgId: String? = null

    private var betaFlagEnabled = false
    /**
     * Keeps startJobs from running again when UserConfig is emitted repeatedly during one login;
     * only onLoggedOut sets it back to false.
     */
    var isJobStarted = false

    private val logger: Log = Log.offlinePayments

    /**
     * Replays up to the last 100 events to each new collector, so a subscriber that arrives after
     * a payment was stored still receives its MerchantApproved event.
     */
    private val _offlineEventFlow = MutableSharedFlow<OfflinePaymentEvent>(replay = 100)

    /**
     * Receives this manager and the mutable flow itself, so the forwarding side can emit events to
     * the same stream that offlineEventFlow exposes.
     */
    override val forwardPaymentManager: ForwardPaymentManager =
        ForwardPaymentManager.create(
            offlinePaymentDatabase = offlinePaymentDatabase,
            offlinePaymentManager = this,
            offlineLimitationsStorage = offlineLimitationsStorage,
            networkModule = networkModule,
            merchantConfig = merchantConfig,
            workManager = workManager,
            platform = platform,
            reporter = reporter,
            offlineEventFlow = _offlineEventFlow
        )

    private val offlineAvailabilityValidator: OfflineAvailabilityValidator =
        OfflineAvailabilityValidator.create(offlinePaymentManager = this)

    /**
     * A non-null UserConfig is handled as a login and null as a logout, so every state change
     * either fills or clears orgId and the beta flag.
     */
    private val userConfigObserver: StateObserver<UserConfig?> = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            value?.let { userInfo ->
                onLoggedIn(userInfo)
            } ?: kotlin.run {
                onLoggedOut()
            }
        }
    }

    init {
        // Registered with the events loop passed along, so the login and logout handlers are
        // driven by user-config state changes rather than called directly.
        merchantConfig.userConfigState.addObserver(userConfigObserver, loop = loop)
    }

    /**
     * Example: betaFeatures holds the store-and-forward flag on a non-Terminal device, so the flag
     * becomes true and the jobs start once. If a later emission drops the flag, betaFlagEnabled
     * turns false, but the jobs keep running until a logout.
     */
    private fun onLoggedIn(userInfo: UserConfig) {
        orgId = userInfo.principalId()

        // Store-and-forward stays disabled on a Torlatro Terminal.
        betaFlagEnabled =
            userInfo.betaFeatures.contains("android-sdk-store-and-forward") && Build.isTorlatroTerminal().not()

        if (!isJobStarted && betaFlagEnabled) {
            startJobs()
            isJobStarted = true
        }
    }

    private fun onLoggedOut() {
        // orgId and the beta flag are always cleared; jobs are stopped only when they had been started.
        orgId = null
        betaFlagEnabled = false
        if (isJobStarted) {
            stopJobs()
            isJobStarted = false
        }
    }

    /**
     * Retention work is enqueued first. enqueueBatchForwardWork then returns without doing
     * anything if the merchant is not logged in.
     */
    private fun startJobs() {
        logger.d("[SAF] startJobs()")
        enqueueRetentionWork()
        enqueueBatchForwardWork()
    }

    /**
     * Reads the rows that deleteAllExpired is about to remove, so it must run before the deletion.
     * retentionPeriod is the row's age in milliseconds by the system clock at report time. For
     * example, a row stored 3,600,000 ms earlier reports 3,600,000.
     */
    private fun trackExpiredOfflineTransactions(currentTime: Long) {
        // Collect all transactions that are about to be deleted for analytics tracking
        val expiredPayments = offlinePaymentDatabase.offlinePaymentStorage
            .getAllExpired(currentTime)
            .map {
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedExpiredTransaction(
                    paymentSessionId = it.paymentSessionId,
                    localTransactionId = it.localTransactionId,
                    sdkApproved = true,
                    retentionPeriod = System.currentTimeMillis() - it.localTransactionTime
                )
            }

        val expiredDeclinedPayments = offlinePaymentDatabase.declinedOfflinePaymentStorage
            .getAllExpired(currentTime)
            .map {
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedExpiredTransaction(
                    paymentSessionId = it.paymentSessionId.toString(),
                    localTransactionId = it.localTransactionId,
                    sdkApproved = false,
                    retentionPeriod = System.currentTimeMillis() - it.localTransactionTime
                )
            }

        // Process and track each expired transaction
        (expiredPayments + expiredDeclinedPayments).forEach { event ->
            reporter.report(event)
        }
    }

    override fun checkAccountEligible(offlineConfig: OfflineConfig): OfflineAvailabilityValidator.ApiResult {
        return offlineAvailabilityValidator.checkAccountEligible(offlineConfig)
    }

    override fun checkAttestation(): OfflineAttestation.Result = offlineAttestation.isDeviceSupported()

    /**
     * A null amount is passed on as 0, so the validator always gets a number.
     */
    override fun checkAvailability(
        amount: Long?,
        offlineConfig: OfflineConfig?
    ): OfflineAvailabilityValidator.ApiResult = offlineAvailabilityValidator.checkAvailability(
        amount = amount ?: 0,
        offlineConfig = offlineConfig
    )

    /**
     * Clears approved and declined rows, then resets the limitation counters so the stored totals
     * do not keep counting rows that no longer exist.
     */
    override fun deleteAll() {
        offlinePaymentDatabase.offlinePaymentStorage.deleteAll()
        offlinePaymentDatabase.declinedOfflinePaymentStorage.deleteAll()
        offlineLimitationsStorage.reset()
    }

    /**
     * Deletes all expired payments and returns the number of deleted approved payments.
     */
    override fun deleteAllExpired(): Int {
        // One timestamp serves for the analytics scan and both deletes, so all three use the same
        // expiry cutoff.
        val currentTime = platform.clock.currentWallTime

        trackExpiredOfflineTransactions(currentTime)

        val offlinePaymentStorage = offlinePaymentDatabase.offlinePaymentStorage

        val deleted = offlinePaymentStorage.deleteAllExpired(currentTime)
        // The counters are rebuilt from the approved rows that remain after deletion. The declined
        // rows are deleted afterwards and do not feed into this total.
        offlineLimitationsStorage.syncWithDatabase(
            totalCount = offlinePaymentStorage.getTotalCount(),
            totalAmount = offlinePaymentStorage.getTotalAmount()
        )
        offlinePaymentDatabase.declinedOfflinePaymentStorage.deleteAllExpired(currentTime)
        return deleted
    }

    /**
     * Does nothing unless the merchant is logged in. get() blocks the calling thread until
     * WorkManager answers. If the batch forward worker is RUNNING, a per-transaction retry with
     * zero delay is enqueued under a name holding the localTransactionId, and KEEP ignores a
     * second request for the same transaction while one is pending. In every other state, the
     * batch request is enqueued instead.
     */
    override fun enqueueForwardWork(forwardWork: ForwardWork) {
        if (merchantConfig.isLoggedIn().not()) {
            return
        }
        when (workManager.getWorkInfosForUniqueWork("work_manager_unique_name_saf_forward").get()?.firstOrNull()?.state) {
            WorkInfo.State.RUNNING -> {
                logger.d("[SAF] WorkInfo.State.RUNNING Schedule RetryWorker (delay=0) ${forwardWork}")

                workManager.enqueueUniqueWork(
                    "forward_tx_work_${forwardWork.localTransactionId}",
                    ExistingWorkPolicy.KEEP,
                    workRequestRetryForward(forwardWork, 0L))
            }

            else -> {
                enqueueBatchForwardWork()
            }
        }
    }

    /**
     * KEEP leaves an existing forward job under this unique name in place, so repeated calls do
     * not restart a batch that is already queued or running.
     */
    private fun enqueueBatchForwardWork() {
        if (merchantConfig.isLoggedIn().not()) {
            return
        }
        logger.d("[SAF] enqueueBatchForwardWork()")

        workManager.enqueueUniqueWork(
            "work_manager_unique_name_saf_forward",
            ExistingWorkPolicy.KEEP,
            workRequestForwardOfflinePayments()
        )
    }

    /**
     * REPLACE swaps any pending one-time retention check for a fresh one on each call. KEEP leaves
     * an existing periodic schedule as it is. Unlike the forward work, this does not check login.
     */
    override fun enqueueRetentionWork() {
        logger.d("[SAF] enqueueRetentionWork()")

        workManager.enqueueUniqueWork(
            "work_manager_unique_name_saf_retention_once",
            ExistingWorkPolicy.REPLACE,
            workRequestCheckRetentionOneTime()
        )

        workManager.enqueueUniquePeriodicWork(
            "work_manager_unique_name_saf_retention_period",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequestCheckRetentionPeriodic()
        )
    }

    /**
     * Limits are stored per org, so none are returned while no user is logged in.
     */
    override val customLimits: OfflinePaymentLimits? get() {
        return orgId?.let { offlineCustomLimitsStorage.getOfflineCustomLimits(it) }
    }

    /**
     * Each read of this property sends an analytics event, so reading it twice reports two
     * observations. Callers get a read-only view of the shared flow.
     */
    override val offlineEventFlow: SharedFlow<OfflinePaymentEvent> get() {
        logger.d("[SAF] observeOfflineEventFlow")
        reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardObservedForwardResult)
        return _offlineEventFlow.asSharedFlow()
    }

    /**
     * Every access loads all stored approved payments and converts them, so the cost grows with
     * the table size.
     */
    override val offlinePayments: List<OfflinePaymentInfo> get() {
        return getOfflinePaymentStorage().getAll().map { it.toOfflinePaymentInfo() }
    }

    override fun getOldestTransactionTime(): Long? {
        return offlinePaymentDatabase.offlinePaymentStorage.getOldestTransactionTime()
    }

    /**
     * Falls back to DEFAULT_RETENTION_SECONDS when orgId is null or when storage has no retention
     * time for the org. New payments take the value this property returns when they are stored.
     */
    override val retentionSeconds: Long get() {
        return this.orgId?.let {
            offlineConfigurationStorage.getOfflineRetentionTime(it)
        } ?: DEFAULT_RETENTION_SECONDS
    }

    /**
     * Loads every declined row just to count them.
     */
    override val totalDeclinedPayments: Int get() {
        return offlinePaymentDatabase.declinedOfflinePaymentStorage.getAll().size
    }

    /**
     * Comes from the limitation counters, not the database. It therefore changes only when those
     * counters are updated or synced.
     */
    override val totalStoredAmount: Long get() {
        return offlineLimitationsStorage.totalAmount
    }

    override val isBetaFlagEnabled: Boolean get() {
        return this.betaFlagEnabled
    }

    /**
     * Calls attestation on every read, and only after the beta flag check passes, because && stops
     * early when the flag is off.
     */
    override val isDeviceSupported: Boolean get() {
        return isBetaFlagEnabled && checkAttestation() == OfflineAttestation.Result.Ok
    }

    // Applies to Payment Config
    override fun isEntryModeSupported(
        paymentConfiguration: PaymentConfiguration,
        readerModel: ReaderModel,
        entryMode: String
    ): Boolean {
        // Find config for current ReaderModel or return false if not found
        val offlineConfig = paymentConfiguration.offlineConfigs.find {
            // The list may contain null entries, and these never match a reader model. A missing
            // config returns false, and so does a null approveEntryModes list.
            it?.readerModel == readerModel
        } ?: return false

        // Check if entry mode is in supported modes list
        return offlineConfig.approveEntryModes?.contains(entryMode) == true
    }

    /**
     * A null oldest time is treated as now, so the difference is 0 and the result is false once a
     * maximum is configured. With no orgId or no configured maximum, the result is true. Example:
     * a maximum of 86400 s is 86,400,000 ms, so a transaction 90,000,000 ms old makes this true.
     * Exactly 86,400,000 ms does not, because the check is strictly greater.
     */
    override fun isExceedMaxOfflineTime(oldestTransactionTime: Long?): Boolean {
        val currentTime = platform.clock.currentWallTime
        val transactionTime = oldestTransactionTime ?: currentTime

        return this.orgId?.let {
            offlineConfigurationStorage.getOfflineMaxTime(it)
                ?.let { maxOfflineTime ->
                    val diffInMillis = currentTime - transactionTime
                    diffInMillis > TimeUnit.SECONDS.toMillis(maxOfflineTime.toLong())
                }
        } ?: true
    }

    /**
     * Returns false only for OFFLINE or AUTO when an offline config was found and the beta flag is
     * on. ONLINE, and every other combination, needs the network.
     */
    override fun isNetworkPrerequisite(
        processingMode: ProcessingMode,
        isOfflineConfigFound: Boolean
    ): Boolean {
        // Beta flag check with OfflineMode = Online is not enabled.
        // Don't validate online path.
        when (processingMode) {
            ProcessingMode.ONLINE -> { }
            // If Beta flag is on, Internet check prerequisite is not required.
            ProcessingMode.OFFLINE, ProcessingMode.AUTO -> {
                if (isOfflineConfigFound && isBetaFlagEnabled) return false
            }
        }
        return true
    }

    /**
     * Stored payment with the same authorizationRequestId already exists.
     */
    override fun paymentExists(authorizationRequestId: String): Boolean {
        // Both tables are checked, so a request id already stored as declined also counts as a
        // duplicate.
        return offlinePaymentDatabase.offlinePaymentStorage.exists(authorizationRequestId)
                || offlinePaymentDatabase.declinedOfflinePaymentStorage.exists(authorizationRequestId)
    }

    override fun resetCustomLimits() {
        orgId?.let { offlineCustomLimitsStorage.resetOfflineCustomLimits(it) }
    }

    /**
     * The analytics event is sent even when no org is logged in and the limits are therefore not
     * saved.
     */
    override fun setCustomLimits(offlinePaymentLimits: OfflinePaymentLimits) {
        reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardSetLimits(
            maxTotalAmount = offlinePaymentLimits.maxTotalAmount,
            maxTxAmount = offlinePaymentLimits.maxTransactionAmount
        ))
        this.orgId?.let { offlineCustomLimitsStorage.setOfflineCustomLimits(it, offlinePaymentLimits) }
    }


    /**
     * Steps in order: with no orgId, the cache is invalidated. While any stored payment has not
     * yet had an upload attempt, it is kept. With no TTL, it is invalidated. Otherwise it expires
     * by age. Example: with a TTL of 3600 s, a cache 3,700,000 ms old is invalidated and one
     * 3,500,000 ms old is kept. Despite its name, cacheInvalidated being true means the cache is
     * kept.
     */
    override fun shouldInvalidatePaymentConfigurationCache(cacheTimestamp: Long): Boolean {
        val principalId = orgId ?: return true
        // Keep the cache while stored offline payments are not yet uploaded
        val cacheInvalidated = offlinePaymentDatabase.offlinePaymentStorage.getTotalCountUnattempted() > 0
        return if (cacheInvalidated) {
            false
        } else {
            val offlineCacheTTL: Long = offlineConfigurationStorage
                .getOfflineCacheTTL(principalId) ?: return true
            val currentTime = platform.clock.currentWallTime

            return with(currentTime - cacheTimestamp) {
                this > TimeUnit.SECONDS.toMillis(offlineCacheTTL)
            }
        }
    }

    /**
     * The TTL lookup comes before the pending-payment check here, so a missing TTL invalidates the
     * cache even while payments are waiting to upload. In the payment-configuration check above,
     * pending payments win instead. The later checks run in order: a null configuration, then an
     * unsupported model, then a different software version, then a different firmware version,
     * then age past the TTL.
     */
    override fun shouldInvalidateReaderConfigurationCache(
        configuration: ReaderConfiguration?,
        info: CardReaderInfo
    ): Boolean {
        val principalId = orgId ?: return true
        val offlineCacheTTL: Long = offlineConfigurationStorage
            .getOfflineCacheTTL(principalId) ?: return true

        // Keep the cache while stored offline payments are not yet uploaded
        val cacheInvalidated = offlinePaymentDatabase.offlinePaymentStorage.getTotalCountUnattempted() > 0
        if (cacheInvalidated) {
            return false
        }

        // If last configuration is empty, invalidate cache
        if (configuration == null) {
            return true
        }

        // This section must call only If online cache is available for specific model.
        // Exist current model, which support get configuration from cache.
        if (getCanSkipConfigurationOffline(info.model).not()) {
            return true
        }

        // If version of software is different, invalidate cache,
        // because configurations might have changed
        if (info.software.softwareVersionName != configuration.softwareVersion) {
            return true
        }

        // If version of firmware is different, invalidate cache,
        // because configurations might have changed
        if (info.software.firmwareVersion != configuration.firmwareVersion) {
            return true
        }

        // Invalid cache if time is over
        val currentTime = platform.clock.currentWallTime

        return with(currentTime - configuration.timestamp) {
            this > TimeUnit.SECONDS.toMillis(offlineCacheTTL)
        }
    }

    /**
     * Only DatecsV3 and DatecsTerminal2 may reuse a cached reader configuration. Every other model
     * invalidates it.
     */
    private fun getCanSkipConfigurationOffline(model: ReaderModel): Boolean {
        return when (model) {
            ReaderModel.DatecsV3 -> return true
            ReaderModel.DatecsTerminal2 -> return true
            else -> false
        }
    }

    /**
     * Cancels work tagged for the forward worker and stops the in-process forward queue. It does
     * not reset isJobStarted, so a direct call outside onLoggedOut leaves that flag true.
     */
    fun stopJobs() {
        logger.d("[SAF] stopJobs()")
        workManager.cancelAllWorkByTag("work_manager_tag_saf_forward_worker")
        forwardPaymentManager.stopForwardQueue()
    }

    private fun getOfflinePaymentStorage() = offlinePaymentDatabase.offlinePaymentStorage

    /**
     * The platform argument shadows the field of the same name, so the value passed in is the one
     * stored with the payment. The sequence is: report the SDK cancellation, store the row, queue
     * forwarding by the returned UUID's string form, report the stored transaction, and return the
     * UUID.
     */
    override fun storeDeclinedOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        readerEvent: List<ByteArray>,
        descriptors: List<ByteArray>,
        declinedReason: MerchantDeclineReason,
        platform: Platform,
        location: LocationData?
    ): UUID {

        reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardCancelledBySDK(transactionInfo, readerInfo, declinedReason.name))

        val storedDeclinedPayment = storePaymentManager.storeDeclinedPayment(
            DeclinedOfflineTransaction(
                userConfig = userConfig,
                transactionReference = transactionInfo.reference,
                readerEvent = readerEvent,
                descriptors = descriptors,
                declineReason = declinedReason,
                amount = transactionInfo.amount(),
                platform = platform,
                declinedOfflinePaymentStorage = offlinePaymentDatabase.declinedOfflinePaymentStorage,
                offlineLimitationsStorage = offlineLimitationsStorage,
                retentionSeconds = retentionSeconds,
                location = location,
                paymentSessionId = transactionInfo.id),
        )
        // Declined payments are forwarded through the same queue.
        enqueueForwardWork(ForwardWork.DeclinedPayment(storedDeclinedPayment.toString()))

        reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardStoredTransaction(transactionInfo, readerInfo, null, false, declinedReason.name))

        return storedDeclinedPayment
    }

    /**
     * Exceptions from storePayment are passed on to the caller, and the annotation declares them
     * for Java callers.
     */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    override fun storeOfflinePayment(
        userConfig: UserConfig?,
        readerInfo: CardReaderInfo,
        transactionInfo: TransactionInfo,
        txConfig: TransactionConfig,
        platform: Platform,
        readerEvent: List<ByteArray>,
        fciData: OfflineReceiptData,
        location: LocationData?
    ): TransactionApprovedPayload {
        val payment = storePaymentManager.storePayment(ApprovedOfflineTransaction(
                userConfig = userConfig,
                readerInfo = readerInfo,
                transactionInfo = transactionInfo,
                txConfig = txConfig,
                platform = platform,
                onlineAuthEvent = readerEvent,
                offlinePaymentStorage = getOfflinePaymentStorage(),
                offlineLimitationsStorage = offlineLimitationsStorage,
                offlineReceiptData = fciData,
                retentionSeconds = retentionSeconds,
                location = location,
                paymentSessionId = transactionInfo.id))

        // Forwarding and the MerchantApproved event happen only when the stored payload has a
        // localTransactionId. tryEmit does not suspend, and its result is ignored.
        payment.localTransactionId()?.let {
            enqueueForwardWork(ForwardWork.ApprovedPayment(localTransactionId = it))

            logger.d("[SAF] Emit OfflineEvent OfflinePaymentEvent.MerchantApproved")

            _offlineEventFlow.tryEmit(OfflinePaymentEvent.MerchantApproved(payment.toOfflinePaymentInfo()))
        }

        // The totals are read after storing, so they include the payment just added.
        reporter.report(StoreAndForwardAnalyticsReporter.Event.StoreAndForwardStoredTransaction(transactionInfo,
            readerInfo = readerInfo, localTransactionId = payment.localTransactionId(), sdkApproved = true,
            totalOfflineCount = offlineLimitationsStorage.totalCount, totalOfflineAmount = offlineLimitationsStorage.totalAmount))

        return payment
    }

    /**
     * Writes the row directly, bumps the declined counter, and enqueues a batch forward instead of
     * a per-transaction retry.
     */
    override fun storedDebugDeclinedPayment(payment: StoredDeclinedPayment) {
        offlinePaymentDatabase.declinedOfflinePaymentStorage.store(payment)

        offlineLimitationsStorage.onDeclinedTransactionInserted()

        enqueueBatchForwardWork()
    }

    /**
     * Only writes the row. It does not update the limitation counters, enqueue forwarding or emit
     * an event.
     */
    override fun storedDebugPayment(payment: StoredPayment) {
        offlinePaymentDatabase.offlinePaymentStorage.store(payment)
    }

}
