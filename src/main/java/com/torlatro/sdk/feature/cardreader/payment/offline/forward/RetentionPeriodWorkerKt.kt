/*
 * Builds the two requests for RetentionPeriodWorker: a one-time run with no constraints or delay,
 * and a periodic run.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import java.util.concurrent.TimeUnit

/**
 * Read in hours by the periodic request below, giving about one run every 2 hours, above
 * WorkManager's 15-minute minimum.
 */
private const val RETENTION_PERIOD_WORKER_REPEAT_INTERVAL = 2L

internal fun workRequestCheckRetentionOneTime(): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<RetentionPeriodWorker>().build()

internal fun workRequestCheckRetentionPeriodic(): PeriodicWorkRequest = PeriodicWorkRequestBuilder<RetentionPeriodWorker>(
    RETENTION_PERIOD_WORKER_REPEAT_INTERVAL,
    TimeUnit.HOURS
).build()
