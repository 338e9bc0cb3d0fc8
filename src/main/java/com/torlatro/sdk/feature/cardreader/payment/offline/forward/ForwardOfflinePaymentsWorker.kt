/*
 * Runs forwarding of stored offline payments as a WorkManager job. It looks up the forward manager
 * from the global context, calls doForward once, and maps the result onto WorkManager's success or
 * retry.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import kotlinx.coroutines.delay

/**
 * CoroutineWorker which forwards the saved offline payments (if any) stored in the offline payments
 * database.
 */
class ForwardOfflinePaymentsWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams),
    Loggable by loggable("ForwardOfflinePaymentsWorker") {

    /**
     * Looked up on first access during doWork, not when WorkManager constructs the worker.
     */
    private val forwardPaymentManager: ForwardPaymentManager by lazy {
        TorlatroGlobalContext.get(KeyTag(ForwardPaymentManager::class.java), null)
    }

    /**
     * Cancelled and Completed both become success, so WorkManager does not run this request again.
     * Only Retry leads to another attempt.
     */
    override suspend fun doWork(): Result = when (val result = forwardPaymentManager.doForward()) {
        is ForwardWorkerResult.Cancelled,
        is ForwardWorkerResult.Completed -> Result.success()

        is ForwardWorkerResult.Retry -> {
            // Suspends inside the worker before asking for a retry, and WorkManager's backoff
            // delay is added on top. For example, Retry(5000) waits 5 s here, then the backoff
            // interval. If the work is stopped during the wait, the coroutine is cancelled.
            delay(result.delayMillis)
            Result.retry()
        }
    }
}
