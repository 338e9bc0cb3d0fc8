/*
 * Deletes expired offline payments as a WorkManager job, either as a one-off request or as a
 * periodic request every two hours. doWork resolves PayPalOfflinePaymentManager from the global
 * context on first use, calls deleteAllExpired and logs the returned count. Both the normal path
 * and the exception path return Result.success, so WorkManager never retries a failed cleanup run.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import java.util.concurrent.TimeUnit

internal class PayPalRetentionPeriodWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams),
    Loggable by loggable(TAG) {

    companion object {
        private const val LOG_PREFIX = "[SAF][PayPalRetentionPeriodWorker]"
        private const val TAG = "PayPalRetentionPeriodWorker"
        private const val REPEAT_INTERVAL_HOURS: Long = 2

        /**
         * Has no constraints and no delay, so it can run as soon as WorkManager schedules it.
         */
        internal fun oneTimeWorkRequest(): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<PayPalRetentionPeriodWorker>()
                .build()

        /**
         * Two hours is above WorkManager's fifteen-minute minimum for periodic work, so the
         * interval is used as given.
         */
        internal fun periodicWorkRequest(): PeriodicWorkRequest =
            PeriodicWorkRequestBuilder<PayPalRetentionPeriodWorker>(
                REPEAT_INTERVAL_HOURS, TimeUnit.HOURS
            ).build()
    }

    private val logger: Log = Log.get(TAG)
    private val offlinePaymentManager: PayPalOfflinePaymentManager by lazy {
        TorlatroGlobalContext.get(KeyTag(PayPalOfflinePaymentManager::class.java), null)
    }

    override suspend fun doWork(): Result {
        logger.d("$LOG_PREFIX start")
        return try {
            val deletedExpiredCount = offlinePaymentManager.deleteAllExpired()
            logger.d("$LOG_PREFIX deleted expired count=$deletedExpiredCount")
            Result.success()
        } catch (ex: Exception) {
            logger.e("$LOG_PREFIX exception ${ex.message}", ex)
            Result.success()
        }
    }
}
