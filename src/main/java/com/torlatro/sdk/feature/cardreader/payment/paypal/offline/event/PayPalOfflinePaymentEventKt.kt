/*
 * Translates an order API failure into the reason reported when a PayPal payment falls back to
 * offline mode, logging failure kinds that are not expected to cause a fallback.
 */
@file:JvmName("PayPalOfflinePaymentEventKt")

package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event

import com.torlatro.sdk.OfflineFallbackReason
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason

/**
 * Most kinds map one-to-one; TooManyRequests becomes SERVER_ERROR without a log line.
 */
internal fun OrderApiFailureReason.toOfflineFallbackReason(
    logger: Log,
): OfflineFallbackReason {
    // Because the when is the return value, the compiler requires every subtype to be covered, so
    // a new failure kind forces a choice here.
    return when (this) {
        is OrderApiFailureReason.NetworkError -> OfflineFallbackReason.NETWORK_ERROR
        is OrderApiFailureReason.NetworkTimeout -> OfflineFallbackReason.NETWORK_TIMEOUT
        is OrderApiFailureReason.ServerError -> OfflineFallbackReason.SERVER_ERROR
        is OrderApiFailureReason.TokenRetrievalFailure -> OfflineFallbackReason.TOKEN_RETRIEVAL_FAILURE
        is OrderApiFailureReason.UnlikelyToSucceedInTime -> OfflineFallbackReason.UNLIKELY_TO_SUCCEED_IN_TIME
        is OrderApiFailureReason.TooManyRequests -> OfflineFallbackReason.SERVER_ERROR
        is OrderApiFailureReason.ConflictRequest,
        is OrderApiFailureReason.DeferredProcessingInProgress,
        is OrderApiFailureReason.AuthRequired,
        is OrderApiFailureReason.PermissionDenied,
        is OrderApiFailureReason.InvalidResponse,
        is OrderApiFailureReason.ParsingError,
        is OrderApiFailureReason.RejectedByBackend,
        is OrderApiFailureReason.UnsuccessfulResponse,
            -> {
            // These kinds still yield SERVER_ERROR so the caller always gets a reason, while the
            // error log records the mismatch.
            logger.e("Unexpected OrderApiFailureReason when mapping to OfflineFallbackReason: $this")
            OfflineFallbackReason.SERVER_ERROR
        }
    }
}
