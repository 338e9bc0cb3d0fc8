/*
 * Runs a delayed WorkManager job that retries forwarding one offline payment, and only once the
 * network is connected. workRequestRetryForward packs the transaction id and the work type into
 * the request's input data. doWork reads both back and rebuilds the matching ForwardWork. It
 * passes that to the ForwardPaymentManager taken from the global context, then turns the manager's
 * result into a WorkManager Result.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import java.util.concurrent.TimeUnit

internal class RetryForwardWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams), Loggable by loggable("RetryForwardWorker") {

    override suspend fun doWork(): Result {
        // A missing id or type fails the work outright, because the input data is fixed for the
        // request and a retry would read the same gap again.
        val localTxId = inputData.getString(KEY_LOCAL_TX_ID) ?: return Result.failure()
        val forwardWorkType = inputData.getString(KEY_FORWARD_WORK_TYPE) ?: return Result.failure()

        return try {
            // Lazy, so the global-context lookup happens only once a known work type is matched;
            // an unknown type fails without touching it.
            val forwardPaymentManager = lazy {
                TorlatroGlobalContext.get(KeyTag(ForwardPaymentManager::class.java), null)
            }
            // The strings here must equal what ForwardWork.type writes in workRequestRetryForward;
            // the else branch returns failure from doWork directly, so handleForwardWorkResult is
            // skipped.
            when (forwardWorkType) {
                "Approved" -> forwardPaymentManager.value
                    .retryForward(ForwardWork.ApprovedPayment(localTxId))

                "Declined" -> forwardPaymentManager.value
                    .retryForward(ForwardWork.DeclinedPayment(localTxId))

                else -> return Result.failure()
            }.handleForwardWorkResult()
        } catch (e: Exception) {
            // An exception may be temporary, so WorkManager reschedules the work with backoff.
            Result.retry()
        }
    }

    /**
     * Retry asks WorkManager to run the work again later, while Completed and Cancelled both end
     * it as success so it is not rescheduled.
     */
    private fun ForwardWorkerResult.handleForwardWorkResult(): Result =
        when (this) {
            is ForwardWorkerResult.Retry -> Result.retry()
            ForwardWorkerResult.Completed, ForwardWorkerResult.Cancelled -> Result.success()
        }

    companion object {
        const val UNIQUE_WORK_NAME: String = "forward_tx_work_"
        const val KEY_LOCAL_TX_ID: String = "local_tx_id"
        const val KEY_FORWARD_WORK_TYPE: String = "forward_work_type"
    }
}

/**
 * Builds a one-shot request that waits initialDelaySeconds (30 gives a 30-second delay) and then
 * starts only when a network connection is available; the tag lets these requests be queried or
 * cancelled as a group.
 */
internal fun workRequestRetryForward(
    forwardWork: ForwardWork,
    initialDelaySeconds: Long,
): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<RetryForwardWorker>()
        .setInputData(
            Data.Builder()
                .putString(RetryForwardWorker.KEY_LOCAL_TX_ID, forwardWork.localTransactionId)
                .putString(RetryForwardWorker.KEY_FORWARD_WORK_TYPE, forwardWork.type)
                .build()
        )
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setInitialDelay(
            initialDelaySeconds,
            TimeUnit.SECONDS,
        )
        .addTag("work_manager_tag_saf_forward_worker")
        .build()
