/*
 * Builds a one-time WorkManager request for AnalyticsWorker. It waits the given delay, runs only
 * with network access, retries with a linear ten-minute backoff, and passes the debug flag to the
 * worker as input data.
 */
package com.torlatro.sdk.core.workers

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import java.util.concurrent.TimeUnit

fun analyticsRequest(initialDelayMs: Long, preventRoaming: Boolean, isDebug: Boolean): OneTimeWorkRequest {
    // When roaming is prevented, NOT_ROAMING holds the job until the device is off a roaming
    // network.
    val networkType = if (preventRoaming) NetworkType.NOT_ROAMING else NetworkType.CONNECTED
    return OneTimeWorkRequest.Builder(AnalyticsWorker::class.java)
        .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
        .addTag("torlatro.worker.analytics")
        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
        .setInputData(Data.Builder().putBoolean("torlatro.analytics.debug", isDebug).build())
        .build()
}
