/*
 * Schedules and runs a WorkManager job that retries forwarding one offline PayPal payment. create
 * packs the local transaction id and work type into input data, and doWork reads them back under
 * the same keys. doWork rebuilds an ApprovedPayment or DeclinedPayment, asks the
 * PayPalForwardPaymentManager from the global context to retry it, and turns the
 * ForwardWorkerResult into a WorkManager Result. Bad input fails for good, while thrown exceptions
 * ask WorkManager to run the job again.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.ForwardWorkerResult
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardPaymentManager
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardWork
import java.util.concurrent.TimeUnit

internal class PayPalRetryForwardWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams),
    Loggable by loggable(TAG) {

    private val logger = Log[TAG]

    companion object {

        const val UNIQUE_WORK_NAME = "forward_tx_work_"
        private const val TAG = "PayPalRetryForwardWorker"
        private const val LOG_PREFIX = "[SAF][PayPalRetryForwardWorker]"
        /**
         * These keys are shared by create and doWork, and requests already queued keep their data
         * under them, so renaming a key makes those requests fail on the missing-input check.
         */
        const val KEY_LOCAL_TX_ID = "local_tx_id"
        const val KEY_FORWARD_WORK_TYPE = "forward_work_type"

        internal fun create(
            forwardWork: PayPalForwardWork,
            initialDelaySeconds: Long
        ): OneTimeWorkRequest {
            val data = Data.Builder()
                .putString(KEY_LOCAL_TX_ID, forwardWork.localTransactionId)
                .putString(KEY_FORWARD_WORK_TYPE, forwardWork.type)
                .build()

            // The job stays queued until a network connection exists, then waits at least
            // initialDelaySeconds before it runs.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequestBuilder<PayPalRetryForwardWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                .addTag("paypal_work_manager_tag_saf_forward_worker")
                .build()
        }
    }

    override suspend fun doWork(): Result {
        val localTxId = inputData.getString(KEY_LOCAL_TX_ID)
        val forwardWorkType = inputData.getString(KEY_FORWARD_WORK_TYPE)

        // Missing or blank input gives failure, not retry, because a rerun would read the same
        // input data and fail again.
        if (localTxId.isNullOrBlank() || forwardWorkType.isNullOrBlank()) {
            logger.e("$LOG_PREFIX missing input: localTxId=$localTxId forwardWorkType=$forwardWorkType")
            return Result.failure()
        }

        logger.d("$LOG_PREFIX start tx=$localTxId type=$forwardWorkType")

        return try {
            // The lookup is lazy, so it first runs at the retryForward call, inside the try, and a
            // failing lookup becomes a retry; an unknown type returns before the lookup happens.
            val manager by lazy {
                TorlatroGlobalContext.get(KeyTag(PayPalForwardPaymentManager::class.java), null)
            }
            // The type string has to be exactly "Approved" or "Declined" as written from
            // forwardWork.type; any other value ends the job with failure.
            val forwardWork = when (forwardWorkType) {
                "Approved" -> PayPalForwardWork.ApprovedPayment(localTransactionId = localTxId)
                "Declined" -> PayPalForwardWork.DeclinedPayment(localTransactionId = localTxId)
                else -> {
                    logger.e("$LOG_PREFIX unknown forwardWorkType=$forwardWorkType")
                    return Result.failure()
                }
            }
            val result: ForwardWorkerResult = manager.retryForward(forwardWork)
            return handleForwardWorkResult(result, localTxId)
        } catch (e: Exception) {
            logger.e("$LOG_PREFIX exception tx=$localTxId ${e.message}", e)
            Result.retry()
        }
    }

    /**
     * Completed and Cancelled both give success so the job is not run again; only Retry asks
     * WorkManager to reschedule it.
     */
    private fun handleForwardWorkResult(
        result: ForwardWorkerResult,
        localTxId: String
    ): Result = when (result) {
        ForwardWorkerResult.Completed -> {
            logger.d("$LOG_PREFIX completed tx=$localTxId")
            Result.success()
        }

        ForwardWorkerResult.Cancelled -> {
            logger.d("$LOG_PREFIX cancelled tx=$localTxId")
            Result.success()
        }

        is ForwardWorkerResult.Retry -> {
            logger.d("$LOG_PREFIX retry tx=$localTxId")
            Result.retry()
        }
    }
}
