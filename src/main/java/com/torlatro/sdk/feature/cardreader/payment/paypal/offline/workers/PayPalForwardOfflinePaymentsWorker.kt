/*
 * Runs one forwarding pass through PayPalForwardPaymentManager.doForward as a WorkManager job that
 * waits for a connected network. The create factory builds the one-time request, and doWork maps
 * each ForwardWorkerResult to a WorkManager Result. Completed and Cancelled both end the job as
 * success. Retry and any thrown exception ask WorkManager to reschedule the job.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

internal class PayPalForwardOfflinePaymentsWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams),
    Loggable by loggable(TAG) {

    companion object {
        private const val LOG_PREFIX = "[SAF][PayPalForwardOfflinePaymentsWorker]"
        private const val TAG = "PayPalForwardOfflinePaymentsWorker"
        private const val INITIAL_DELAY_MILLIS: Long = 1000
        /**
         * The delay defaults to 1000 ms, and the tag lets callers query or cancel this work by tag
         * through WorkManager.
         */
        internal fun create(initialDelayMillis: Long = INITIAL_DELAY_MILLIS): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<PayPalForwardOfflinePaymentsWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .addTag("paypal_work_manager_tag_saf_forward_worker")
                .build()
    }

    /**
     * The manager is looked up on first access inside doWork, not when the worker is constructed,
     * so a failed lookup lands in doWork's catch.
     */
    private val forwardPaymentManager: PayPalForwardPaymentManager by lazy {
        TorlatroGlobalContext.get(KeyTag(PayPalForwardPaymentManager::class.java), null)
    }
    private val logger: Log = Log.get(TAG)

    override suspend fun doWork(): Result {
        logger.d("$LOG_PREFIX start")
        try {
            when (val result = forwardPaymentManager.doForward()) {
                ForwardWorkerResult.Completed -> {
                    logger.d("$LOG_PREFIX doForward() completed")
                    return Result.success()
                }

                ForwardWorkerResult.Cancelled -> {
                    logger.d("$LOG_PREFIX doForward() cancelled")
                    return Result.success()
                }

                is ForwardWorkerResult.Retry -> {
                    logger.d("$LOG_PREFIX doForward() retry (${result.delayMillis}ms)")
                    // Suspends for the requested delay before returning retry, so this wait is
                    // added on top of WorkManager's own backoff rather than replacing it.
                    delay(result.delayMillis)
                    return Result.retry()
                }
            }
        } catch (e: Exception) {
            logger.e("$LOG_PREFIX exception: ${e.message}", e)
            // Any exception, including one from resolving the manager, is treated as transient and
            // retried.
            return Result.retry()
        }
    }
}
