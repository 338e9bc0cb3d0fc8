/*
 * Deletes expired offline payments as a WorkManager job by calling
 * OfflinePaymentManager.deleteAllExpired once per run.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager

/**
 * CoroutineWorker which removes outdated (older than retention period) offline payments
 */
internal class RetentionPeriodWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams),
    Loggable by loggable("RetentionPeriodWorker") {

    /**
     * Looked up from the global context on first use inside doWork.
     */
    private val offlinePaymentManager: OfflinePaymentManager by lazy {
        TorlatroGlobalContext.get(KeyTag(OfflinePaymentManager::class.java), null)
    }

    override suspend fun doWork(): Result {
        // If this throws, the exception escapes doWork and WorkManager marks the run failed rather
        // than retried. Otherwise success is returned whether or not anything was deleted.
        offlinePaymentManager.deleteAllExpired()
        return Result.success()
    }
}
