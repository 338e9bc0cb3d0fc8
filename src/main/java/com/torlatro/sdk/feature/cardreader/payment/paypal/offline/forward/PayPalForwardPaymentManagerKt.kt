/*
 * Holds shared pieces for forwarding: a named logger, tuning constants and two mappings over
 * OrderApiFailureReason. One mapping decides whether a failed forward should count as an attempt.
 * The other turns a Failed forward result into the TransactionFailureReason shown for the
 * transaction. Both use an exhaustive when with no else branch. Adding a new OrderApiFailureReason
 * subtype therefore stops compiling until both mappings handle it.
 */
@file:JvmName("PayPalForwardPaymentManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * The logger is created on first access and then reused.
 */
val Log.Companion.PayPalForwardPaymentManager: Log by lazy { Log.get("PayPalForwardPaymentManager") }

internal const val FORWARD_QUEUE_READINESS_TIMEOUT_SEC = 1000L

internal const val DEFERRED_REQUEST_CONCURRENCY = 10

/**
 * This works out to 300000 milliseconds.
 */
internal const val AUTH_ERROR_RETRY_DELAY_MILLIS = 5 * 60 * 1000L // 5 minutes

/**
 * Returns false for transport failures (network error, timeout) and for auth or token failures,
 * and true for all other reasons. So a missing connection or an expired login does not count as an
 * attempt, while a response the backend actually judged does.
 */
internal fun OrderApiFailureReason.requiresAttemptBump() =
    when (this) {
        is OrderApiFailureReason.NetworkError -> false
        is OrderApiFailureReason.NetworkTimeout -> false
        is OrderApiFailureReason.AuthRequired -> false
        is OrderApiFailureReason.ConflictRequest -> true
        is OrderApiFailureReason.InvalidResponse -> true
        is OrderApiFailureReason.PermissionDenied -> true
        is OrderApiFailureReason.RejectedByBackend -> true
        is OrderApiFailureReason.ServerError -> true
        is OrderApiFailureReason.TokenRetrievalFailure -> false
        is OrderApiFailureReason.TooManyRequests -> true
        is OrderApiFailureReason.DeferredProcessingInProgress -> true
        is OrderApiFailureReason.UnlikelyToSucceedInTime -> true
        is OrderApiFailureReason.ParsingError -> true
        is OrderApiFailureReason.UnsuccessfulResponse -> true
    }

internal fun PayPalForwardPaymentResult.Failed.toTransactionFailureReason(
    translations: Translations,
    logger: Log
): TransactionFailureReason {
    // Rebinding reason to a local value lets the compiler smart-cast it, which is what makes
    // errorCode reachable in the ServerError and RejectedByBackend branches.
    return when (val reason = reason) {
        is OrderApiFailureReason.NetworkError -> {
            TransactionFailureReason.NetworkError(translations)
        }
        is OrderApiFailureReason.NetworkTimeout -> {
            TransactionFailureReason.NetworkTimeout(translations)
        }
        is OrderApiFailureReason.PermissionDenied -> {
            TransactionFailureReason.PermissionDenied(
                translations,
                this.traceId
            )
        }
        is OrderApiFailureReason.TooManyRequests -> {
            TransactionFailureReason.TooManyRequests(
                translations,
                this.traceId
            )
        }
        is OrderApiFailureReason.ConflictRequest -> {
            TransactionFailureReason.ConflictRequest(
                translations,
                this.traceId
            )
        }
        is OrderApiFailureReason.ServerError -> {
            // Server errors and backend rejections carry the backend's parsed error code rather
            // than the trace id.
            TransactionFailureReason.ServerError(reason.errorCode)
        }
        is OrderApiFailureReason.RejectedByBackend -> {
            TransactionFailureReason.RejectedByBackend(reason.errorCode)
        }
        is OrderApiFailureReason.AuthRequired,
        is OrderApiFailureReason.TokenRetrievalFailure -> {
            // A token retrieval failure is shown the same way as AuthRequired.
            TransactionFailureReason.AuthRequired(
                translations,
                this.traceId
            )
        }
        is OrderApiFailureReason.DeferredProcessingInProgress,
        is OrderApiFailureReason.UnlikelyToSucceedInTime,
        is OrderApiFailureReason.InvalidResponse,
        is OrderApiFailureReason.ParsingError,
        is OrderApiFailureReason.UnsuccessfulResponse -> {
            // These five reasons have no matching TransactionFailureReason. They are logged as
            // errors and become OfflineTransactionFailureReason.Unknown, which carries the
            // reason's toString text.
            logger.e("Unexpected OrderApiFailureReason when mapping to TransactionFailureReason: $reason")
            OfflineTransactionFailureReason.Unknown(reason.toString(), translations)
        }
    }
}
