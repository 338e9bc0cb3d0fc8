/*
 * Defines a lazily created OfflinePayments log, the BETA_FLAG_SAF key string and a five-day
 * default retention in seconds (432000).
 */
@file:JvmName("OfflinePaymentManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.commons.util.Log
import java.util.concurrent.TimeUnit

val Log.Companion.offlinePayments: Log by lazy { Log["OfflinePayments"] }

const val BETA_FLAG_SAF = "android-sdk-store-and-forward"

internal val DEFAULT_RETENTION_SECONDS = TimeUnit.DAYS.toSeconds(5)
