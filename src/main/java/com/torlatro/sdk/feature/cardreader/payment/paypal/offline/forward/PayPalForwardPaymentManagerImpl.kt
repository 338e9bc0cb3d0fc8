/*
 * Uploads stored offline payments, both approved and declined, to the deferred orders endpoint and
 * clears each one from local storage once the backend accepts it. doForward reads both stores and
 * splits the records by attempt count. Records never tried go into an in-memory shared-flow queue,
 * which a single collector drains with up to ten uploads at once. Records already tried are handed
 * to WorkManager as unique delayed jobs, and retryForward puts a single work item back into the
 * same queue. forwardQueueJob and queueReadiness hold the collector's lifecycle:
 * enqueueForwardWork restarts the collector when needed and waits for it to subscribe before
 * emitting. stopForwardQueue cancels the collector.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward

import androidx.annotation.VisibleForTesting
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.TokenProviderStatus
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.API_VERSION_HEADERS
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.userconfig.principalId
import com.torlatro.sdk.core.user.userconfig.tokenProviderStatus
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason
import com.torlatro.sdk.feature.cardreader.payment.network.requestHeaders
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWorkerResult
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackManager
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackPaymentRecord
import com.torlatro.sdk.feature.cardreader.payment.offline.store.calculateExponentialBackoff
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflineDeclinedPaymentReadResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalOfflinePaymentReadResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalRetrievePaymentFailureReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStoredPayment
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers.PayPalRetryForwardWorker
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import kotlin.coroutines.CoroutineContext
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onSubscription

/**
 * Implements the forward manager and serves as its own coroutine scope. The queue collector and
 * every upload it starts run as children of coroutineContext.
 */
internal class PayPalForwardPaymentManagerImpl(
    private val offlinePaymentManager: PayPalOfflinePaymentManager,
    private val offlinePaymentDatabase: PayPalOfflinePaymentDatabase,
    private val offlineLimitationsStorage: OfflineLimitationsStorage,
    private val networkModule: NetworkModule,
    private val merchantConfig: MerchantConfig,
    private val workManager: WorkManager,
    private val reporter: StoreAndForwardAnalyticsReporter,
    private val offlineEventFlow: MutableSharedFlow<PayPalOfflinePaymentEvent>,
    private val translations: Translations,
    ioDispatcher: CoroutineDispatcher,
    private val smartOfflineFallbackManager: SmartOfflineFallbackManager,
) : PayPalForwardPaymentManager, CoroutineScope {
    private val logger = Log.PayPalForwardPaymentManager

    /**
     * The client is built on the first upload, so constructing the manager does no network setup.
     */
    private val networkClient by lazy {
        createNetworkClient()
    }

    /**
     * Because of SupervisorJob, one failing child coroutine does not cancel the scope or the other
     * uploads running beside it.
     */
    override val coroutineContext: CoroutineContext =
        ioDispatcher + SupervisorJob()

    /**
     * It has no replay and no buffer. emit suspends until the collector takes the item, and if no
     * collector is subscribed at that moment the item is not kept anywhere.
     */
    private val forwardQueue = MutableSharedFlow<PayPalForwardWork>()

    /**
     * This holds the job returned by launchIn. init sets it, stopForwardQueue clears it to null,
     * and startForwardQueue checks it to avoid launching a second collector.
     */
    @VisibleForTesting
    var forwardQueueJob: Job? = null

    /**
     * enqueueForwardWork waits on this value. onSubscription sets it to ACTIVE, stopForwardQueue
     * sets it to CANCELLED, and nothing sets it back to NOT_STARTED.
     */
    @VisibleForTesting
    val queueReadiness = MutableStateFlow(QueueState.NOT_STARTED)

    /**
     * The collector starts on construction, so the queue can accept work before the first
     * doForward call.
     */
    init {
        startForwardQueue()
    }

    enum class QueueState {
        NOT_STARTED,
        ACTIVE,
        CANCELLED,
    }

    /**
     * Exceptions are logged and swallowed, so the forward callback that calls this still reaches
     * its continuation.resume. If the delete throws, the limitation counters are left unchanged.
     */
    private fun deleteDeclinedTxFromDatabase(payment: PayPalStoredDeclinedPayment) {
        try {
            offlinePaymentDatabase.declinedOfflinePaymentStorage.delete(payment.localTransactionId)

            offlineLimitationsStorage.onDeclinedTransactionDeleted()

            logger.d("[SAF][Declined] Delete declined ${payment.localTransactionId}(count=${offlineLimitationsStorage.totalCount}, amount=${offlineLimitationsStorage.totalAmount})")
        } catch (e: Exception) {
            logger.e("[SAF][Declined] Update database failed", e)
        }
    }

    /**
     * retentionPeriod is how long the payment stayed stored. For example, a payment stored at
     * 1_000_000 ms and deleted at 1_060_000 ms reports 60_000. If the delete throws, neither the
     * report nor the limit update happens.
     */
    private fun deleteFromDatabase(payment: PayPalStoredPayment) {
        try {
            offlinePaymentDatabase.offlinePaymentStorage.delete(payment.localTransactionId)

            reporter.report(
                StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedTransaction(
                    payment.localTransactionId,
                    payment.localTransactionId,
                    sdkApproved = true,
                    retentionPeriod = System.currentTimeMillis() - payment.localTransactionTime
                )
            )

            offlineLimitationsStorage.onTransactionDeleted(payment.amount)

            logger.d("[SAF] Delete approved ${payment.localTransactionId}(count=${offlineLimitationsStorage.totalCount}, amount=${offlineLimitationsStorage.totalAmount})")
        } catch (e: Exception) {
            logger.e("[SAF] Update database failed", e)
        }
    }

    /**
     * The method is synchronized, so concurrent enqueueForwardWork calls cannot both see an
     * inactive job and launch two collectors.
     */
    @Synchronized
    private fun startForwardQueue() {
        // Skips whenever the job is running, even before it has reported ACTIVE. Otherwise a
        // fresh collector is launched.
        if (forwardQueueJob?.isActive == true) {
            logger.d("[SAF] startForwardQueue() - Queue already active, skipping")
            return
        }

        logger.d("[SAF] startForwardQueue() - Starting queue")

        // flatMapMerge(10) runs at most ten forwards at a time. While ten are in flight, further
        // emits into the queue suspend. Each inner flow emits the forward's Boolean, and launchIn
        // collects and discards these results.
        forwardQueueJob = forwardQueue
            .onSubscription {
                // Marks the queue ready once the subscriber is registered. enqueueForwardWork waits
                // on this before emitting.
                queueReadiness.value = QueueState.ACTIVE
            }
            .flatMapMerge(10) { work ->
                flow {
                    // A PayPalForwardWork that is neither an ApprovedPayment nor a DeclinedPayment
                    // produces an empty inner flow and no upload.
                    when (work) {
                        is PayPalForwardWork.ApprovedPayment -> emit(
                            forwardApprovedPayment(
                                work.localTransactionId
                            )
                        )

                        is PayPalForwardWork.DeclinedPayment -> emit(
                            forwardDeclinedPayment(
                                work.localTransactionId
                            )
                        )

                        else -> Unit
                    }
                }
            }
            .launchIn(this)
    }

    /**
     * Records with attempts == 0 are queued at once. Any other record goes to WorkManager with a
     * delay computed from its count; for example, a record at attempts 3 gets
     * calculateExponentialBackoff(3). Each enqueue suspends until the queue takes the item, so
     * first-time records enter the queue in storage order.
     */
    private suspend fun doForwardApprovedPayments() {
        offlinePaymentDatabase.offlinePaymentStorage.getStoredPaymentItems().partition { payment ->
            payment.attempts == 0
        }.let { (firstTime, reTry) ->
            firstTime.forEach {
                enqueueForwardWork(PayPalForwardWork.ApprovedPayment(it.localTransactionId))
            }

            reTry.forEach { payment ->
                scheduleRetryWorker(
                    PayPalForwardWork.ApprovedPayment(payment.localTransactionId),
                    calculateExponentialBackoff(payment.attempts)
                )
            }
        }
    }

    /**
     * This uses the same split as the approved path, applied to the declined store, and the work
     * items it builds are DeclinedPayment.
     */
    private suspend fun doForwardDeclinedPayments() {
        offlinePaymentDatabase.declinedOfflinePaymentStorage.getStoredPaymentItems()
            .partition { payment -> payment.attempts == 0 }.let { (firstTime, reTry) ->
                firstTime.forEach {
                    enqueueForwardWork(PayPalForwardWork.DeclinedPayment(it.localTransactionId))
                }

                reTry.forEach { payment ->
                    scheduleRetryWorker(
                        PayPalForwardWork.DeclinedPayment(payment.localTransactionId),
                        calculateExponentialBackoff(payment.attempts)
                    )
                }
            }
    }

    /**
     * Turns the callback-based request into a suspend call that returns true only when the backend
     * accepts. Each branch below calls resume exactly once.
     */
    private suspend fun forwardApprovedPayment(localTxId: String): Boolean =
        suspendCancellableCoroutine { continuation ->
            val transaction =
                offlinePaymentDatabase.offlinePaymentStorage.getByTxId(localTxId)

            val storedPayment = when (transaction) {
                is PayPalOfflinePaymentReadResult.Failed -> {
                    // Only a decryption failure bumps the attempt count and emits ForwardFailed.
                    // Any other read failure returns false with no event and no retry scheduled.
                    if (transaction.reason == PayPalRetrievePaymentFailureReason.DECRYPTION_FAILED) {
                        logger.e("[SAF] Failed to decrypt payment $localTxId")
                        offlinePaymentDatabase.offlinePaymentStorage.bumpForwardAttempts(localTxId)

                        offlinePaymentManager.emitOfflinePaymentEvent(
                            PayPalOfflinePaymentEvent.ForwardFailed(
                                authorizationRequestId = localTxId,
                                traceId = null,
                                reason = OfflineTransactionFailureReason.OfflineDecryptionFailed(translations)
                            )
                        )
                    }

                    // Returning here skips sending a request for a record that could not be read.
                    continuation.resume(false)
                    return@suspendCancellableCoroutine
                }

                else -> (transaction as PayPalOfflinePaymentReadResult.Success).payment
            }

            // This start time feeds the duration reported to the smart offline fallback. For
            // example, a request at 10_000 ms answered at 10_850 ms records 850.
            val requestTimestamp = System.currentTimeMillis()
            sendForwardRequest(storedPayment) { forwardResult ->
                when (forwardResult) {
                    is PayPalForwardPaymentResult.Failed -> {
                        logger.d("[SAF] PayPalForwardPaymentResult.Failed ${localTxId}")
                        val responseTimestamp = System.currentTimeMillis()
                        smartOfflineFallbackManager.registerServiceInteraction(
                            SmartOfflineFallbackPaymentRecord(
                                endTime = responseTimestamp,
                                duration = responseTimestamp - requestTimestamp,
                                isOffline = true,
                                result = SmartOfflineFallbackPaymentRecord.Result.Failure(
                                    forwardResult.reason
                                )
                            )
                        )

                        // For these two reasons the fixed delay is converted with toSeconds, which
                        // truncates; for example, 1500 ms would become 1 s.
                        if (forwardResult.reason == OrderApiFailureReason.AuthRequired ||
                            forwardResult.reason == OrderApiFailureReason.TokenRetrievalFailure
                        ) {
                            // Auth failures don't bump attempts; retry after a fixed delay
                            scheduleRetryWorker(
                                PayPalForwardWork.ApprovedPayment(localTxId),
                                TimeUnit.MILLISECONDS.toSeconds(AUTH_ERROR_RETRY_DELAY_MILLIS)
                            )
                        } else {
                            // The attempt count is bumped only when the reason requires it. The
                            // backoff uses storedPayment.forwardAttempts from the snapshot read
                            // before this bump.
                            updateAttemptedInDatabase(localTxId, forwardResult.reason)
                            scheduleRetryWorker(
                                PayPalForwardWork.ApprovedPayment(localTxId),
                                calculateExponentialBackoff(storedPayment.forwardAttempts)
                            )
                        }

                        // The attempt count reported here also comes from the snapshot, so it does
                        // not include a bump just made by this failure.
                        reporter.report(
                            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward(
                                storedPayment.localTransactionId,
                                localTxId,
                                sdkApproved = true,
                                storedPayment.forwardAttempts
                            )
                        )

                        // The failure is mapped to a translated transaction failure reason before
                        // the ForwardFailed event is emitted.
                        val transactionFailureReason = forwardResult.toTransactionFailureReason(
                            translations,
                            logger
                        )

                        offlinePaymentManager.emitOfflinePaymentEvent(
                            PayPalOfflinePaymentEvent.ForwardFailed(
                                forwardResult.authorizationRequestId,
                                forwardResult.traceId,
                                transactionFailureReason
                            )
                        )
                        continuation.resume(false)
                    }

                    is PayPalForwardPaymentResult.Accepted -> {
                        logger.d("[SAF] PayPalForwardPaymentResult.Accepted ${localTxId}")
                        val responseTimestamp = System.currentTimeMillis()
                        smartOfflineFallbackManager.registerServiceInteraction(
                            SmartOfflineFallbackPaymentRecord(
                                endTime = responseTimestamp,
                                duration = responseTimestamp - requestTimestamp,
                                isOffline = true,
                                result = SmartOfflineFallbackPaymentRecord.Result.Success,
                            )
                        )

                        reporter.report(
                            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                                storedPayment.localTransactionId,
                                storedPayment.localTransactionId,
                                sdkApproved = true,
                                storedPayment.forwardAttempts
                            )
                        )
                        // The record is deleted and the limits are released before the Forwarded
                        // event is emitted, so listeners reacting to the event see the updated
                        // storage counts.
                        deleteFromDatabase(storedPayment)
                        offlinePaymentManager.emitOfflinePaymentEvent(
                            PayPalOfflinePaymentEvent.Forwarded(
                                forwardResult.authorizationRequestId,
                                forwardResult.traceId,
                                responseTimestamp,
                            )
                        )
                        continuation.resume(true)
                    }
                }
            }
        }

    /**
     * This has the same shape as forwardApprovedPayment, with three differences: a decryption
     * failure emits no event, every upload failure uses exponential backoff with no special case
     * for auth, and acceptance emits no Forwarded event.
     */
    private suspend fun forwardDeclinedPayment(localTxId: String): Boolean =
        suspendCancellableCoroutine { continuation ->
            val transaction =
                offlinePaymentDatabase.declinedOfflinePaymentStorage.getByTxId(localTxId)

            val storedPayment = when (transaction) {
                is PayPalOfflineDeclinedPaymentReadResult.Failed -> {
                    if (transaction.reason == PayPalRetrievePaymentFailureReason.DECRYPTION_FAILED) {
                        logger.e("[SAF][Declined] Failed to decrypt payment $localTxId")
                        offlinePaymentDatabase.declinedOfflinePaymentStorage.bumpForwardAttempts(
                            localTxId
                        )
                    }

                    continuation.resume(false)
                    return@suspendCancellableCoroutine
                }

                else -> (transaction as PayPalOfflineDeclinedPaymentReadResult.Success).payment
            }

            val requestTimestamp = System.currentTimeMillis()
            sendForwardDeclinedRequest(storedPayment) { forwardResult ->
                when (forwardResult) {
                    is PayPalForwardPaymentResult.Failed -> {
                        logger.d("[SAF][Declined] PayPalForwardPaymentResult.Failed ${localTxId}")
                        val responseTimestamp = System.currentTimeMillis()
                        smartOfflineFallbackManager.registerServiceInteraction(
                            SmartOfflineFallbackPaymentRecord(
                                endTime = responseTimestamp,
                                duration = responseTimestamp - requestTimestamp,
                                isOffline = true,
                                result = SmartOfflineFallbackPaymentRecord.Result.Failure(
                                    forwardResult.reason
                                )
                            )
                        )

                        // As on the approved path, the backoff uses the snapshot's
                        // forwardAttempts, read before updateDeclinedAttempted bumps it.
                        updateDeclinedAttempted(localTxId, forwardResult.reason)
                        scheduleRetryWorker(
                            PayPalForwardWork.DeclinedPayment(localTxId),
                            calculateExponentialBackoff(storedPayment.forwardAttempts)
                        )
                        reporter.report(
                            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward(
                                storedPayment.localTransactionId,
                                sdkApproved = false
                            )
                        )

                        continuation.resume(false)
                    }

                    is PayPalForwardPaymentResult.Accepted -> {
                        logger.d("[SAF][Declined] PayPalForwardPaymentResult.Accepted ${localTxId}")
                        val responseTimestamp = System.currentTimeMillis()
                        smartOfflineFallbackManager.registerServiceInteraction(
                            SmartOfflineFallbackPaymentRecord(
                                endTime = responseTimestamp,
                                duration = responseTimestamp - requestTimestamp,
                                isOffline = true,
                                result = SmartOfflineFallbackPaymentRecord.Result.Success
                            )
                        )

                        reporter.report(
                            StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                                storedPayment.localTransactionId,
                                sdkApproved = false
                            )
                        )
                        // On acceptance the declined record is removed and
                        // onDeclinedTransactionDeleted is called, which differs from the approved
                        // path's onTransactionDeleted(amount).
                        deleteDeclinedTxFromDatabase(storedPayment)
                        continuation.resume(true)
                    }
                }
            }
        }

    /**
     * Restarts the collector if it was stopped, then waits up to 1000 ms for it to report ACTIVE.
     * withTimeoutOrNull returns null on timeout, and the item is emitted either way.
     */
    suspend fun enqueueForwardWork(forwardWork: PayPalForwardWork) {
        logger.d("[SAF] Enqueue work $forwardWork")

        startForwardQueue()

        withTimeoutOrNull(1000) { queueReadiness.first { it == QueueState.ACTIVE } }

        logger.d("[SAF] ForwardQueue is Ready. Emit!")
        // This suspends until the collector accepts the item, which may mean waiting for one of
        // the ten upload slots to free up.
        forwardQueue.emit(forwardWork)
    }

    /**
     * If the merchant is not logged in, nothing is scheduled. The record stays stored and is
     * picked up by a later doForward.
     */
    fun scheduleRetryWorker(forwardWork: PayPalForwardWork, initialDelaySeconds: Long) {
        if (!merchantConfig.isLoggedIn()) {
            logger.d("[SAF] Schedule RetryWorker failed - Not loggedIn")
            return
        }

        logger.d("[SAF] Schedule RetryWorker (delay=$initialDelaySeconds) $forwardWork")

        // The name is unique per localTransactionId and uses KEEP, so while a job with that name
        // is still pending or running, a new request for the same id is ignored.
        workManager.enqueueUniqueWork(
            "forward_tx_work_${forwardWork.localTransactionId}",
            ExistingWorkPolicy.KEEP,
            PayPalRetryForwardWorker.create(forwardWork, initialDelaySeconds)
        )
    }

    /**
     * Gates are checked in this order: token status, then login, then the beta flag, and any
     * failure returns Cancelled. Completed means every stored record was queued or scheduled; the
     * method does not wait for the uploads themselves to finish.
     */
    override suspend fun doForward(): ForwardWorkerResult {
        val tokenProviderStatus: TokenProviderStatus? =
            merchantConfig.userConfig.getOrNull()?.tokenProviderStatus()
        if (tokenProviderStatus != TokenProviderStatus.VALID_TOKEN) {
            logger.d("[SAF] Cancel doForward() - Token provider status: $tokenProviderStatus")
            return ForwardWorkerResult.Cancelled
        }

        if (!merchantConfig.isLoggedIn()) {
            logger.d("[SAF] Cancel doForward() - User not logged in")
            return ForwardWorkerResult.Cancelled
        }

        if (!offlinePaymentManager.isBetaFlagEnabled) {
            logger.d("[SAF] Cancel doForward() - Beta flag disabled")
            return ForwardWorkerResult.Cancelled
        }

        doForwardApprovedPayments()
        doForwardDeclinedPayments()

        logger.d("[SAF] ForwardQueue is completed")
        return ForwardWorkerResult.Completed
    }

    /**
     * Applies the same three gates as doForward, then puts this single work item back into the
     * in-memory queue.
     */
    override suspend fun retryForward(forwardWork: PayPalForwardWork): ForwardWorkerResult {
        val tokenProviderStatus: TokenProviderStatus? =
            merchantConfig.userConfig.getOrNull()?.tokenProviderStatus()
        if (tokenProviderStatus != TokenProviderStatus.VALID_TOKEN) {
            logger.d("[SAF] Cancel retryForward() - Token provider status: $tokenProviderStatus")
            return ForwardWorkerResult.Cancelled
        }

        if (!merchantConfig.isLoggedIn()) {
            logger.d("[SAF] Cancel retryForward() User not logged in")
            return ForwardWorkerResult.Cancelled
        }

        if (!offlinePaymentManager.isBetaFlagEnabled) {
            logger.d("[SAF] Cancel retryForward() - Beta flag disabled")
            return ForwardWorkerResult.Cancelled
        }

        enqueueForwardWork(forwardWork)
        return ForwardWorkerResult.Completed
    }

    /**
     * Cancelling the collector also cancels the in-flight uploads, since they are its children.
     * Setting readiness to CANCELLED makes the next enqueueForwardWork wait for the restarted
     * collector to subscribe.
     */
    override fun stopForwardQueue() {
        if (forwardQueueJob?.isActive == true) {
            logger.d("[SAF] stopForwardQueue()")
            forwardQueueJob?.cancel()
            forwardQueueJob = null
            queueReadiness.value = QueueState.CANCELLED
        }
    }

    /**
     * All four timeouts are 15 and are passed through unchanged to the network module.
     */
    private fun createNetworkClient(): NetworkClient {
        return networkModule.createNetworkClient(
            service = Service.OrchestratorPayment,
            scope = Scope.Payment,
            headers = API_VERSION_HEADERS,
            connectTimeout = 15L,
            readTimeout = 15L,
            writeTimeout = 15L,
            callTimeout = 15L
        )
    }

    /**
     * Posts the stored deferredRequest body to /v1/orders/deferred. If no user config is present,
     * the merchant id passed to the header builder is null.
     */
    private fun sendForwardRequest(
        offlinePayment: PayPalStoredPayment,
        callback: (PayPalForwardPaymentResult) -> Unit
    ) {
        val data = offlinePayment.deferredRequest
        val requestHeaders = requestHeaders {
            merchantId(merchantConfig.userConfig.getOrNull()?.principalId())
        }

        logger.d("[SAF] App -> Backend $data")

        // PayPalForwardResponseCallback turns the HTTP response into a PayPalForwardPaymentResult
        // for the callback, tagging its logs with "[SAF]".
        networkClient.request(
            path = "/v1/orders/deferred",
            json = data,
            callback = PayPalForwardResponseCallback(
                offlinePayment.localTransactionId,
                logger,
                "[SAF]",
                callback
            ),
            headers = requestHeaders
        )
    }

    /**
     * Sends a declined record to the same endpoint as approved ones. Only the payment type and the
     * "[SAF][Declined]" log tag differ.
     */
    private fun sendForwardDeclinedRequest(
        offlinePayment: PayPalStoredDeclinedPayment,
        callback: (PayPalForwardPaymentResult) -> Unit
    ) {
        val data = offlinePayment.deferredRequest
        val requestHeaders = requestHeaders {
            merchantId(merchantConfig.userConfig.getOrNull()?.principalId())
        }

        logger.d("[SAF][Declined] App -> Backend $data")

        networkClient.request(
            path = "/v1/orders/deferred",
            json = data,
            callback = PayPalForwardResponseCallback(
                offlinePayment.localTransactionId,
                logger,
                "[SAF][Declined]",
                callback
            ),
            headers = requestHeaders
        )
    }

    /**
     * Failure reasons that do not require a bump leave the count unchanged. Storage exceptions are
     * logged so the caller still schedules the retry and resumes its continuation.
     */
    private fun updateAttemptedInDatabase(
        localTxId: String,
        reason: OrderApiFailureReason
    ) {
        if (!reason.requiresAttemptBump()) {
            return
        }

        try {
            offlinePaymentDatabase.offlinePaymentStorage.bumpForwardAttempts(localTxId)

            logger.d("[SAF] Bump attempts $localTxId")
        } catch (e: Exception) {
            logger.e("[SAF] Bump attempts failed", e)
        }
    }

    /**
     * Follows the same rule for the declined store: the count is bumped only when the reason
     * requires it, and failures are logged, not thrown.
     */
    private fun updateDeclinedAttempted(
        localTxId: String,
        reason: OrderApiFailureReason
    ) {
        if (!reason.requiresAttemptBump()) {
            return
        }

        try {
            offlinePaymentDatabase.declinedOfflinePaymentStorage.bumpForwardAttempts(localTxId)

            logger.d("[SAF][Declined] Bump attempts $localTxId")
        } catch (e: Exception) {
            logger.e("[SAF][Declined] Bump attempts failed", e)
        }
    }
}
