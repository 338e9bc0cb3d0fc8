/*
 * Holds the shared reporter logger, the backend paths for abort and finalize, and a retry limit of
 * 2 retries spaced 2000 ms apart.
 */
@file:JvmName("DatecsTransactionFinishedReporterKt")

package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.datecsTransactionFinishedReporter by lazy { Log["DatecsTransactionFinishedReporter"] }

internal const val DATECS_ABORT = "datecs/abort"
internal const val DATECS_FINALIZE_PAYMENT = "datecs/finalize"

internal const val RETRY_MAX_COUNT = 2
internal const val RETRY_INTERVAL_IN_MILLIS = 2000L
