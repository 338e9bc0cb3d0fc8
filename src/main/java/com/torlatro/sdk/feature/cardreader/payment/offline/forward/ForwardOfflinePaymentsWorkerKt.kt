/*
 * Builds the one-time WorkManager request for ForwardOfflinePaymentsWorker. The request is held
 * until a network connection exists and is tagged so queued work can be found or cancelled by that
 * tag.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import java.util.concurrent.TimeUnit

/**
 * Delay before the first run, read as seconds because setInitialDelay is given TimeUnit.SECONDS.
 */
private const val FORWARD_WORKER_INITIAL_DELAY = 1L

/**
 * Worker request to attempt to forward all pending offline transactions.
 */
fun workRequestForwardOfflinePayments(): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<ForwardOfflinePaymentsWorker>()
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setInitialDelay(FORWARD_WORKER_INITIAL_DELAY, TimeUnit.SECONDS)
        .addTag("work_manager_tag_saf_forward_worker")
        .build()
