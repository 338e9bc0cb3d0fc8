/*
 * One finished payment as the smart offline manager sees it: when it ended, how long it took,
 * whether it ran offline and how it turned out.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.smartoffline

import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason

internal data class SmartOfflineFallbackPaymentRecord(
    val endTime: Long,
    val duration: Long, // milliseconds
    val isOffline: Boolean,
    val result: Result
) {
    sealed class Result {
        object Success : Result()
        data class Failure(val failureReason: OrderApiFailureReason) : Result()
    }
}
