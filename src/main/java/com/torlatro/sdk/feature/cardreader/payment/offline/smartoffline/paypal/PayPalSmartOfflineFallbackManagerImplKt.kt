/*
 * Helpers for the smart offline manager: its logger, and the two tests that mark a recorded
 * payment as troubled.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.paypal

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline.SmartOfflineFallbackPaymentRecord
import com.torlatro.sdk.feature.cardreader.payment.transaction

internal val Log.Companion.payPalSmartOfflineFallbackManagerImpl: Log by lazy {
    Log.transaction.get("PayPalSmartOfflineFallbackManagerImpl")
}

/**
 * A success never counts; a failure counts only when its reason suggests a backend connectivity
 * problem.
 */
internal fun SmartOfflineFallbackPaymentRecord.Result.hasConnectivityIssue(): Boolean = when (this) {
    is SmartOfflineFallbackPaymentRecord.Result.Failure ->
        failureReason.suggestsBEConnectivityIssue()

    SmartOfflineFallbackPaymentRecord.Result.Success -> false
}

/**
 * Compares a duration in milliseconds with a limit in seconds: a limit of 3 flags durations above
 * 3000 ms.
 */
internal fun SmartOfflineFallbackPaymentRecord.isSlow(maxTimeSeconds: Long) =
    duration > (maxTimeSeconds * 1000)
