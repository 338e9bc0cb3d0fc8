/*
 * Forwards card payments stored while offline, both approved and declined, to the backend and
 * keeps local storage in step with each outcome. doForward checks the beta flag and login, then
 * sends rows never attempted into an in-memory queue and schedules WorkManager retries with
 * exponential backoff for the rest; retryForward feeds a single item back into the same queue. The
 * queue is a shared flow collected in the manager's own scope, with up to ten forwards running at
 * once. Each forward turns the network callback into a suspending call, then deletes the row,
 * bumps its attempt counter or schedules a retry, and reports analytics. The queue starts at
 * construction and can be stopped; the next enqueue restarts it and waits briefly for it to
 * subscribe.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.annotation.VisibleForTesting
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentDatabase
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.analytics.StoreAndForwardAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentEvent
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toOfflinePaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.offline.api.toResult
import com.torlatro.sdk.feature.cardreader.payment.offline.limitation.OfflineLimitationsStorage
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.calculateExponentialBackoff
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The broad catches below keep database, parsing and response errors inside this class: each one
 * is logged and turned into a result or skipped, never rethrown to the network client.
 */
@Suppress("TooGenericExceptionCaught")
@OptIn(ExperimentalCoroutinesApi::class)
class ForwardPaymentManagerImpl internal constructor(
    private val offlinePaymentManager: OfflinePaymentManager,
    private val offlinePaymentDatabase: OfflinePaymentDatabase,
    private val offlineLimitationsStorage: OfflineLimitationsStorage,
    networkModule: NetworkModule,
    private val merchantConfig: MerchantConfig,
    private val platform: Platform,
    private val workManager: WorkManager,
    private val reporter: StoreAndForwardAnalyticsReporter,
    private val offlineEventFlow: MutableSharedFlow<OfflinePaymentEvent>,
    ioDispatcher: CoroutineDispatcher,
) : ForwardPaymentManager, CoroutineScope {

    private val logger = Log.forwardPayments

    /**
     * One client serves both approved and declined forwards, and both send to the same path.
     */
    private val networkClient = networkModule.createNetworkClient(
        service = Service.CardDeferred,
        scope = Scope.Payment,
    )

    /**
     * With a SupervisorJob, a failing child does not cancel this scope, so a new queue job can
     * still be launched here after an earlier one ends.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + SupervisorJob()
    /**
     * The flow has no replay and no buffer. An item emitted with no collector is not kept, and
     * while the collector cannot take more work, emit suspends.
     */
    private val forwardQueue = MutableSharedFlow<ForwardWork>()

    /**
     * Null before the first start and after stopForwardQueue. startForwardQueue checks isActive,
     * so a job that has ended is replaced.
     */
    @VisibleForTesting
    var forwardQueueJob: Job? = null

    /**
     * enqueueForwardWork waits on this flag. It goes from NOT_STARTED to ACTIVE on subscription,
     * to CANCELLED on stop, and back to ACTIVE when the queue restarts.
     */
    @VisibleForTesting
    val queueReadiness = MutableStateFlow(QueueState.NOT_STARTED)

    enum class QueueState {
        NOT_STARTED,
        ACTIVE,
        CANCELLED,
    }

    /**
     * The queue runs from construction, so work can be enqueued without an explicit start call.
     */
    init {
        startForwardQueue()
    }

    /**
     * Both gates return Cancelled without reading storage. Approved rows are handled before
     * declined ones. Completed means every row was handed to the queue or scheduled, not that the
     * forwards finished; their outcomes arrive later through the network callbacks.
     */
    override suspend fun doForward(): ForwardWorkerResult {
        if (!offlinePaymentManager.isBetaFlagEnabled) {
            logger.d("[SAF] Cancel doForward() Beta flag disabled")
            return ForwardWorkerResult.Cancelled
        }

        if (!merchantConfig.isLoggedIn()) {
            logger.d("[SAF] Cancel doForward() User not logged in")
            return ForwardWorkerResult.Cancelled
        }

        doForwardApprovedPayments()
        doForwardDeclinedPayments()

        logger.d("[SAF] doForward() completed")
        return ForwardWorkerResult.Completed
    }

    /**
     * Uses the same gates as doForward. When they pass, the single item goes straight to the queue
     * with no delay of its own.
     */
    override suspend fun retryForward(forwardWork: ForwardWork): ForwardWorkerResult {
        if (!offlinePaymentManager.isBetaFlagEnabled) {
            logger.d("[SAF] Cancel retryForward() Beta flag disabled")
            return ForwardWorkerResult.Cancelled
        }

        if (!merchantConfig.isLoggedIn()) {
            logger.d("[SAF] Cancel retryForward() User not logged in")
            return ForwardWorkerResult.Cancelled
        }

        enqueueForwardWork(forwardWork)
        return ForwardWorkerResult.Completed
    }

    /**
     * Restarts the queue if needed, then waits at most 1000 ms for ACTIVE. On timeout the wait
     * yields null and emit runs anyway. Because the flow has no replay, an item emitted while
     * nothing is subscribed is not delivered.
     */
    suspend fun enqueueForwardWork(forwardWork: ForwardWork) {
        logger.d("[SAF] Enqueue work $forwardWork")
        startForwardQueue()
        withTimeoutOrNull(1000L) {
            queueReadiness.first { it == QueueState.ACTIVE }
        }
        logger.d("[SAF] ForwardQueue is Ready. Emit!")
        forwardQueue.emit(forwardWork)
    }

    /**
     * Acts only on a running job, so a call before start or a second call does nothing. Forwards
     * still in flight are cancelled along with the job.
     */
    override fun stopForwardQueue() {
        if (forwardQueueJob?.isActive == true) {
            logger.d("[SAF] stopForwardQueue()")
            forwardQueueJob?.cancel()
            forwardQueueJob = null
            queueReadiness.value = QueueState.CANCELLED
        }
    }

    private suspend fun doForwardApprovedPayments() {
        // Payments never attempted are forwarded right away, the others are retried with a backoff
        val (readyNow, delayed) = offlinePaymentDatabase.offlinePaymentStorage
            .getStoredPaymentItems()
            .partition { it.attempts == 0 }

        // emit suspends for each item until the queue takes it, so items enter the queue one at a
        // time.
        readyNow.forEach { storedPayment ->
            enqueueForwardWork(ForwardWork.ApprovedPayment(storedPayment.localTransactionId))
        }

        // Example: a row with attempts 0 goes to the queue at once, while a row with attempts 3
        // gets a retry worker delayed by calculateExponentialBackoff(3) seconds.
        delayed.forEach { storedPayment ->
            val initialDelaySeconds = calculateExponentialBackoff(storedPayment.attempts)
            scheduleRetryWorker(
                forwardWork = ForwardWork.ApprovedPayment(storedPayment.localTransactionId),
                initialDelaySeconds = initialDelaySeconds,
            )
        }
    }

    /**
     * Resumes true only when the row was deleted, after Processed or UploadedWithoutObserver. It
     * resumes false when the row is missing, the forward failed or the payment is still in
     * progress. Every branch resumes the continuation exactly once.
     */
    private suspend fun forwardApprovedPayment(
        localTxId: String,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val storedPayment = offlinePaymentDatabase.offlinePaymentStorage.getByTxId(localTxId)

        // The row can be gone if an earlier forward for the same id already deleted it. In that
        // case no request is sent.
        if (storedPayment == null) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        sendForwardRequest(storedPayment) { result ->
            when (result) {
                is ForwardApprovedPaymentResult.Failed -> {
                    logger.d("[SAF] ForwardApprovedPaymentResult.Failed $localTxId")
                    // The failure reason decides whether the counter is bumped. The retry delay
                    // below uses forwardAttempts as read before the bump.
                    updateAttemptedInDatabase(localTxId, result.reason)
                    scheduleRetryWorker(
                        forwardWork = ForwardWork.ApprovedPayment(localTxId),
                        initialDelaySeconds = calculateExponentialBackoff(storedPayment.forwardAttempts),
                    )
                    reporter.report(
                        event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward(
                            paymentSessionId = storedPayment.paymentSessionId.toString(),
                            localTransactionId = localTxId,
                            sdkApproved = true,
                            forwardAttempts = storedPayment.forwardAttempts,
                        ),
                    )
                    continuation.resume(false)
                }
                is ForwardApprovedPaymentResult.Uploaded -> {
                    logger.d("[SAF] ForwardApprovedPaymentResult.Uploaded $localTxId")
                    // An in-progress answer with a subscriber present counts as an attempt. The
                    // row is kept and retried, and subscribers receive ProcessingOnline.
                    updateAttemptedInDatabase(localTxId, ForwardFailureReason.DeferredProcessingInProgress)
                    scheduleRetryWorker(
                        forwardWork = ForwardWork.ApprovedPayment(localTxId),
                        initialDelaySeconds = calculateExponentialBackoff(storedPayment.forwardAttempts),
                    )
                    reporter.report(
                        event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                            paymentSessionId = storedPayment.paymentSessionId.toString(),
                            localTransactionId = localTxId,
                            sdkApproved = true,
                            forwardAttempts = storedPayment.forwardAttempts,
                        ),
                    )
                    // tryEmit does not suspend inside the network callback. Whether the event is
                    // kept depends on the flow's buffer and its subscribers.
                    offlineEventFlow.tryEmit(OfflinePaymentEvent.ProcessingOnline(storedPayment.toOfflinePaymentInfo()))
                    continuation.resume(false)
                }
                is ForwardApprovedPaymentResult.UploadedWithoutObserver -> {
                    logger.d("[SAF] ForwardApprovedPaymentResult.UploadedWithoutObserver $localTxId")
                    reporter.report(
                        event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                            paymentSessionId = storedPayment.paymentSessionId.toString(),
                            localTransactionId = storedPayment.localTransactionId,
                            sdkApproved = true,
                            forwardAttempts = storedPayment.forwardAttempts,
                        ),
                    )
                    // With nobody subscribed, an uploaded payment ends here: the row is deleted
                    // and true is returned without any ProcessedOnline event.
                    deleteFromDatabase(storedPayment)
                    continuation.resume(true)
                }
                is ForwardApprovedPaymentResult.Processed -> {
                    logger.d("[SAF] ForwardApprovedPaymentResult.Processed $localTxId")
                    // toResult combines the backend payload with the stored payment. Its approved
                    // flag is the backend decision, reported here as beApproved.
                    val processedResult = result.payload.toResult(storedPayment)

                    reporter.report(
                        event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardProcessedByBackend(
                            paymentSessionId = storedPayment.paymentSessionId.toString(),
                            localTransactionId = storedPayment.localTransactionId,
                            sdkApproved = true,
                            beApproved = processedResult.approved,
                            forwardAttempts = storedPayment.forwardAttempts,
                        ),
                    )

                    // The row is removed before the event is emitted. If deletion throws,
                    // deleteFromDatabase logs the error and the event is still emitted.
                    deleteFromDatabase(storedPayment)

                    offlineEventFlow.tryEmit(OfflinePaymentEvent.ProcessedOnline(processedResult))
                    continuation.resume(true)
                }
            }
        }
    }

    /**
     * hasObserver() is evaluated when the callback is built, so the subscriber count at send time
     * decides how a 202 is handled.
     */
    private fun sendForwardRequest(
        storedPayment: StoredPayment,
        callback: (ForwardApprovedPaymentResult) -> Unit,
    ) {
        val request = storedPayment.deferredRequest
        logger.d("[SAF] App -> Backend $request")

        // Approved and declined forwards share this path; only the request body taken from the
        // stored row differs.
        networkClient.request(
            "datecs/deferred",
            request,
            ForwardResponseCallback(
                logger = logger,
                platform = platform,
                hasObserver = hasObserver(),
                callback = callback,
            ),
        )
    }

    /**
     * Splits rows on attempts in the same way as doForwardApprovedPayments: rows never attempted
     * are queued now, and the others get a backoff retry.
     */
    private suspend fun doForwardDeclinedPayments() {
        val (readyNow, delayed) = offlinePaymentDatabase.declinedOfflinePaymentStorage
            .getStoredPaymentItems()
            .partition { it.attempts == 0 }

        readyNow.forEach { storedPayment ->
            enqueueForwardWork(ForwardWork.DeclinedPayment(storedPayment.localTransactionId))
        }

        delayed.forEach { storedPayment ->
            val initialDelaySeconds = calculateExponentialBackoff(storedPayment.attempts)
            scheduleRetryWorker(
                forwardWork = ForwardWork.DeclinedPayment(storedPayment.localTransactionId),
                initialDelaySeconds = initialDelaySeconds,
            )
        }
    }

    /**
     * Counts the current collectors of offlineEventFlow. For example, one active collector gives
     * true and none gives false.
     */
    internal fun hasObserver(): Boolean = offlineEventFlow.subscriptionCount.value > 0

    /**
     * Resumes true only on Uploaded, after the row is deleted. Every failure bumps the counter and
     * schedules a retry.
     */
    private suspend fun forwardDeclinedPayment(
        localTxId: String,
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val storedPayment = offlinePaymentDatabase.declinedOfflinePaymentStorage.getByTxId(localTxId)

        if (storedPayment == null) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        sendForwardDeclinedRequest(storedPayment) { result ->
            when (result) {
                is ForwardDeclinedPaymentResult.Failed -> {
                    logger.d("[SAF][Declined] ForwardDeclinedPaymentResult.Failed $localTxId")
                    // Unlike approved payments, declined ones bump the counter on network errors
                    // too, because their failure result carries no reason.
                    updateDeclinedAttempted(localTxId)
                    scheduleRetryWorker(
                        forwardWork = ForwardWork.DeclinedPayment(localTxId),
                        initialDelaySeconds = calculateExponentialBackoff(storedPayment.forwardAttempts),
                    )
                    // Declined events carry only the session id and the sdkApproved flag, with no
                    // transaction id or attempt count.
                    reporter.report(
                        event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardFailedForward(
                            paymentSessionId = storedPayment.paymentSessionId.toString(),
                            sdkApproved = false,
                        ),
                    )
                    continuation.resume(false)
                }
                is ForwardDeclinedPaymentResult.Uploaded -> {
                    logger.d("[SAF][Declined] ForwardDeclinedPaymentResult.Uploaded $localTxId")
                    reporter.report(
                        event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardUploadedTransaction(
                            paymentSessionId = storedPayment.paymentSessionId.toString(),
                            sdkApproved = false,
                        ),
                    )
                    // Any successful response deletes the declined row, whatever the body
                    // contains.
                    deleteDeclinedTxFromDatabase(storedPayment)
                    continuation.resume(true)
                }
            }
        }
    }

    /**
     * No observer flag is passed because declined handling does not depend on subscribers.
     */
    private fun sendForwardDeclinedRequest(
        declinedPayment: StoredDeclinedPayment,
        callback: (ForwardDeclinedPaymentResult) -> Unit,
    ) {
        val request = declinedPayment.deferredRequest
        logger.d("[SAF][Declined] App -> Backend $request")

        networkClient.request(
            "datecs/deferred",
            request,
            ForwardDeclinedResponseCallback(
                logger = logger,
                callback = callback,
            ),
        )
    }

    /**
     * Deletes the row and then updates the limitation totals. If the delete throws, the update is
     * skipped and the error is logged, and the caller still resumes true.
     */
    private fun deleteDeclinedTxFromDatabase(declinedTx: StoredDeclinedPayment) {
        try {
            offlinePaymentDatabase.declinedOfflinePaymentStorage
                .delete(declinedTx.localTransactionId)

            // Takes no amount, unlike onTransactionDeleted for approved payments.
            offlineLimitationsStorage.onDeclinedTransactionDeleted()

            logger.d(
                "[SAF][Declined] Delete declined ${declinedTx.localTransactionId}" +
                    "(count=${offlineLimitationsStorage.totalCount}, amount=${offlineLimitationsStorage.totalAmount})",
            )
        } catch (e: Exception) {
            logger.e("[SAF][Declined] Update database failed", e)
        }
    }

    /**
     * Steps run in order: delete, report, then update the limitation totals. An exception at any
     * step skips the later steps and is only logged.
     */
    private fun deleteFromDatabase(storedPayment: StoredPayment) {
        try {
            offlinePaymentDatabase.offlinePaymentStorage
                .delete(storedPayment.localTransactionId)

            // retentionPeriod is System.currentTimeMillis() minus localTransactionTime. For
            // example, a payment stored 1000 ms before deletion reports 1000.
            reporter.report(
                event = StoreAndForwardAnalyticsReporter.Event.StoreAndForwardDeletedTransaction(
                    paymentSessionId = storedPayment.paymentSessionId.toString(),
                    localTransactionId = storedPayment.localTransactionId,
                    sdkApproved = true,
                    retentionPeriod = System.currentTimeMillis() - storedPayment.localTransactionTime,
                ),
            )

            // Passes the amount so the limitation totals shrink by this payment.
            offlineLimitationsStorage.onTransactionDeleted(storedPayment.amount)

            logger.d(
                "[SAF] Delete approved ${storedPayment.localTransactionId}" +
                    "(count=${offlineLimitationsStorage.totalCount}, amount=${offlineLimitationsStorage.totalAmount})",
            )
        } catch (e: Exception) {
            logger.e("[SAF] Update database failed", e)
        }
    }

    /**
     * Called both from init and from concurrent enqueueForwardWork calls. The lock makes the check
     * and the launch atomic, so only one collector is started.
     */
    @Synchronized
    private fun startForwardQueue() {
        // The queue restarts when the job has ended. stopForwardQueue cancels and clears the
        // job, which forces a fresh start here.
        if (forwardQueueJob?.isActive == true) {
            return
        }

        logger.d("[SAF] startForwardQueue() - Starting queue")
        // onSubscription marks the queue ACTIVE once subscribed, which releases waiters in enqueueForwardWork.
        // flatMapMerge(10) keeps at most 10 forwards in flight at once.
        forwardQueueJob = forwardQueue
            .onSubscription { queueReadiness.value = QueueState.ACTIVE }
            .flatMapMerge(10) { work ->
                flow {
                    // Each item runs in its own inner flow, so a slow network callback holds up
                    // only its own slot of the ten.
                    when (work) {
                        is ForwardWork.ApprovedPayment -> emit(forwardApprovedPayment(work.localTransactionId))
                        is ForwardWork.DeclinedPayment -> emit(forwardDeclinedPayment(work.localTransactionId))
                    }
                }
            }
            .launchIn(this)
    }

    /**
     * When the user is logged out, nothing is scheduled and no error is raised.
     */
    fun scheduleRetryWorker(forwardWork: ForwardWork, initialDelaySeconds: Long) {
        if (!merchantConfig.isLoggedIn()) {
            logger.d("[SAF] Schedule RetryWorker failed - Not loggedIn")
            return
        }
        logger.d("[SAF] Schedule RetryWorker (delay=$initialDelaySeconds) $forwardWork")

        // The work name depends only on the transaction id, and the policy is KEEP. While work
        // with that name is unfinished, later calls are ignored, so repeated failures do not stack
        // workers and the first delay stands.
        workManager.enqueueUniqueWork(
            "forward_tx_work_${forwardWork.localTransactionId}",
            ExistingWorkPolicy.KEEP,
            workRequestRetryForward(forwardWork, initialDelaySeconds),
        )
    }

    private fun updateAttemptedInDatabase(localTxId: String, reason: ForwardFailureReason) {
        // Network problems do not count as forward attempts
        if (reason != ForwardFailureReason.NetworkError && reason != ForwardFailureReason.NetworkTimeout) {
            try {
                // A failed bump is only logged; the caller still schedules the retry.
                offlinePaymentDatabase.offlinePaymentStorage.bumpForwardAttempts(localTxId)
                logger.d("[SAF] Bump attempts $localTxId")
            } catch (e: Exception) {
                logger.e("[SAF] Bump attempts failed", e)
            }
        }
    }

    private fun updateDeclinedAttempted(localTxId: String) {
        try {
            offlinePaymentDatabase.declinedOfflinePaymentStorage.bumpForwardAttempts(localTxId)
            logger.d("[SAF][Declined] Bump attempts $localTxId")
        } catch (e: Exception) {
            logger.e("[SAF][Declined] Bump attempts failed", e)
        }
    }

    /**
     * Maps each response or network failure to exactly one ForwardApprovedPaymentResult.
     * hasObserver is fixed when the callback is built.
     */
    @VisibleForTesting
    class ForwardResponseCallback(
        private val logger: com.torlatro.sdk.commons.util.Log,
        private val platform: Platform,
        private val hasObserver: Boolean,
        private val callback: (ForwardApprovedPaymentResult) -> Unit,
    ) : NetworkClient.Callback {

        /**
         * A timeout maps to NetworkTimeout, and every other IOException, unknown host included,
         * maps to NetworkError. Neither reason bumps the attempt counter.
         */
        override fun onFailure(e: IOException) {
            logger.e("[SAF] Request failed", e)
            when (e) {
                is SocketTimeoutException -> {
                    callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.NetworkTimeout))
                }
                is UnknownHostException -> {
                    callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.NetworkError))
                }
                else -> {
                    callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.NetworkError))
                }
            }
        }

        /**
         * Checks run in this order: unsuccessful status, 202 without a subscriber, any other
         * non-200 success, empty body, and finally parsing.
         */
        override fun onResponse(response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful()) {
                    logger.d("[SAF] App <- Backend [${response.code}]")
                    // Examples: 401 gives AuthRequired, 503 gives ServerError, and 404 gives
                    // UnsuccessfulResponse.
                    when {
                        response.code == 401 -> {
                            callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.AuthRequired))
                        }
                        response.code in 500..599 -> {
                            callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.ServerError))
                        }
                        else -> {
                            callback(
                                ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.UnsuccessfulResponse),
                            )
                        }
                    }
                    return
                }

                // Example: a 202 with hasObserver false gives UploadedWithoutObserver. With
                // hasObserver true, it falls through to the next check and gives Uploaded.
                if (response.code == 202 && !hasObserver) {
                    logger.d("[SAF] App <- Backend [${response.code}]. No observer.")
                    callback(ForwardApprovedPaymentResult.UploadedWithoutObserver)
                    return
                }

                // Only a 200 is treated as carrying a final payload. Any other successful status
                // is reported as still in progress.
                if (response.code != 200) {
                    logger.d("[SAF] App <- Backend [${response.code}] Payment in process.")
                    callback(ForwardApprovedPaymentResult.Uploaded)
                    return
                }

                val responseStr = response.body()
                logger.d("[SAF] App <- Backend [200] $responseStr")

                // A null or empty body on a 200 gives InvalidResponse rather than ParsingError.
                if (responseStr.isNullOrEmpty()) {
                    logger.d("[SAF] response body is empty")
                    callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.InvalidResponse))
                    return
                }

                try {
                    val payload = parseResponse(responseStr)
                    // forwardTime comes from the platform clock at parse time, not from the
                    // response.
                    payload.forwardTime = platform.clock.currentWallTime
                    logger.d("[SAF] Publish forward result: $payload")
                    callback(ForwardApprovedPaymentResult.Processed(payload))
                } catch (e: IOException) {
                    logger.e("[SAF] Parse payload failed", e)
                    callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.ParsingError))
                }
            } catch (e: Exception) {
                logger.e("[SAF] Response processing failed", e)
                callback(ForwardApprovedPaymentResult.Failed(reason = ForwardFailureReason.InvalidResponse))
            }
        }

        /**
         * Throws IOException for null or empty input, repeating the check in onResponse.
         */
        private fun parseResponse(jsonStr: String?): DeferredResponsePayload {
            try {
                if (jsonStr.isNullOrEmpty()) {
                    throw IOException("Invalid response [$jsonStr]")
                }

                // The top-level value must be a JSON object. Input such as "[]" or "42" fails the
                // cast and throws IOException.
                val json = JSONTokener(jsonStr).nextValue() as? JSONObject
                    ?: throw IOException("Invalid response [$jsonStr]")

                // Missing keys fall back to false, an empty string or 0. Lookups are
                // case-sensitive, and AID, TSI and TVR are read under upper-case keys.
                return DeferredResponsePayload(
                    approved = json.optBoolean("approved", false),
                    transactionId = json.optString("transactionId", ""),
                    localTransactionId = json.optString("localTransactionId", ""),
                    referenceNumber = json.optString("referenceNumber", ""),
                    amount = json.optLong("amount", 0L),
                    entryMode = json.optString("entryMode", ""),
                    maskedPan = json.optString("maskedPan", ""),
                    aid = json.optString("AID", ""),
                    tsi = json.optString("TSI", ""),
                    tvr = json.optString("TVR", ""),
                    applicationName = json.optString("applicationName", ""),
                    authorizationCode = json.optString("authorizationCode", ""),
                    cardType = json.optString("cardType", ""),
                    cvm = json.optString("cvm", ""),
                )
            } catch (e: JSONException) {
                // Wrapped so that the IOException catch in onResponse handles it as ParsingError.
                throw IOException(e)
            }
        }
    }

    /**
     * Results carry no failure reason, and the response body is never parsed.
     */
    @VisibleForTesting
    class ForwardDeclinedResponseCallback(
        val logger: com.torlatro.sdk.commons.util.Log,
        val callback: (ForwardDeclinedPaymentResult) -> Unit,
    ) : NetworkClient.Callback {
        /**
         * Every IOException, timeouts included, gives the same Failed result.
         */
        override fun onFailure(e: IOException) {
            logger.e("[SAF][Declined] Request failed", e)
            callback(ForwardDeclinedPaymentResult.Failed)
        }

        /**
         * Any successful status counts as Uploaded; the body is read only for the log line.
         */
        override fun onResponse(response: NetworkClient.Response) {
            try {
                if (!response.isSuccessful()) {
                    logger.d("[SAF][Declined] App <- Backend [${response.code}]")
                    callback(ForwardDeclinedPaymentResult.Failed)
                    return
                }
                val responseStr = response.body()
                logger.d("[SAF][Declined] App <- Backend [${response.code}] [$responseStr]")
                callback(ForwardDeclinedPaymentResult.Uploaded)
            } catch (e: Exception) {
                // An exception while handling the response, such as an error reading the body,
                // also gives Failed.
                logger.e("[SAF][Declined] Response processing failed", e)
                callback(ForwardDeclinedPaymentResult.Failed)
            }
        }
    }
}
