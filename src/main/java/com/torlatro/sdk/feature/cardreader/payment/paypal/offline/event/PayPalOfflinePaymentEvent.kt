package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.event

import com.torlatro.sdk.OfflineFallbackReason
import com.torlatro.sdk.feature.cardreader.payment.OfflineTransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason

/**
 * Represents the lifecycle events of a PayPal payment in offline mode.
 *
 * All events contain authorizationRequestId for correlation.
 */
sealed interface PayPalOfflinePaymentEvent {

    /**
     * Declared on the interface so every event, whatever its subtype, can be matched to one
     * payment by this id without inspecting which kind of event it is. Only the forward events
     * also carry a nullable traceId. Stored and Forwarded carry their own timestamps in
     * milliseconds.
     */
    val authorizationRequestId: String

    /**
     * Emitted when the SDK decides to fall back to offline mode.
     */
    data class FallbackToOffline(
        override val authorizationRequestId: String,
        val reason: OfflineFallbackReason,
    ) : PayPalOfflinePaymentEvent

    /**
     * Emitted when the fallback to offline mode failed.
     */
    data class FallbackFailed(
        override val authorizationRequestId: String,
        val reason: OfflineTransactionFailureReason,
    ) : PayPalOfflinePaymentEvent

    /**
     * Emitted when the SDK successfully stored the offline PayPal payment.
     */
    data class Stored(
        override val authorizationRequestId: String,
        val storedAtMs: Long,
    ) : PayPalOfflinePaymentEvent

    /**
     * Emitted when storing the offline PayPal payment failed.
     */
    data class StoreFailed(
        override val authorizationRequestId: String,
        val reason: OfflineTransactionFailureReason,
    ) : PayPalOfflinePaymentEvent

    /**
     * Emitted when the SDK forwarded the offline PayPal payment.
     */
    data class Forwarded(
        override val authorizationRequestId: String,
        val traceId: String?,
        val forwardedAtMs: Long,
    ) : PayPalOfflinePaymentEvent

    /**
     * Emitted when forwarding the stored payment has failed.
     */
    data class ForwardFailed(
        override val authorizationRequestId: String,
        val traceId: String?,
        val reason: TransactionFailureReason,
    ) : PayPalOfflinePaymentEvent

    /**
     * Emitted when the offline payment has expired.
     */
    data class Expired(
        override val authorizationRequestId: String,
    ) : PayPalOfflinePaymentEvent

}
