package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.OfflinePaymentEvent
import com.torlatro.sdk.OfflinePaymentForwardFailure
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event.PayPalOfflinePaymentEvent

internal const val LIMIT_PAIRED_READER_COUNT = true

/**
 * Only the four listed PayPal subtypes have a public counterpart. Any other subtype returns null,
 * and callers must skip it. authorizationRequestId becomes paymentId, and traceId becomes
 * paymentUUID.
 */
internal fun PayPalOfflinePaymentEvent.toOfflinePaymentEvent(): OfflinePaymentEvent? =
    when (this) {
        is PayPalOfflinePaymentEvent.Stored -> OfflinePaymentEvent.Stored(
            paymentId = this.authorizationRequestId,
            storedAtMs = this.storedAtMs,
        )
        is PayPalOfflinePaymentEvent.Forwarded -> OfflinePaymentEvent.Forwarded(
            paymentId = this.authorizationRequestId,
            forwardedAtMs = this.forwardedAtMs,
            paymentUUID = this.traceId,
        )
        is PayPalOfflinePaymentEvent.ForwardFailed -> OfflinePaymentEvent.ForwardFailure(
            paymentId = this.authorizationRequestId,
            paymentUUID = this.traceId,
            reason = this.reason.toOfflinePaymentForwardFailure(),
        )
        is PayPalOfflinePaymentEvent.Expired -> OfflinePaymentEvent.Expired(
            paymentId = this.authorizationRequestId,
        )
        else -> null
    }

/**
 * OfflineTransactionFailureReason.Unknown keeps its own error text. Any reason not matched here
 * becomes Unknown carrying its toString(), so new reasons still map without a compile error.
 */
internal fun TransactionFailureReason.toOfflinePaymentForwardFailure(): OfflinePaymentForwardFailure =
    when (this) {
        is TransactionFailureReason.AuthRequired -> OfflinePaymentForwardFailure.AuthRequired
        is TransactionFailureReason.NetworkError -> OfflinePaymentForwardFailure.NetworkError
        is TransactionFailureReason.NetworkTimeout -> OfflinePaymentForwardFailure.NetworkTimeout
        is TransactionFailureReason.PermissionDenied -> OfflinePaymentForwardFailure.PermissionDenied
        is TransactionFailureReason.TooManyRequests -> OfflinePaymentForwardFailure.TooManyRequests
        is TransactionFailureReason.RejectedByBackend -> OfflinePaymentForwardFailure.RejectedByBackend(errorCode = errorCode)
        is TransactionFailureReason.ServerError -> OfflinePaymentForwardFailure.ServerError
        is OfflineTransactionFailureReason.Unknown -> OfflinePaymentForwardFailure.Unknown(reason = error)
        else -> OfflinePaymentForwardFailure.Unknown(reason = this.toString())
    }
