package com.torlatro.sdk

/**
 * What happens to a payment stored offline: stored, forwarded to the backend once online, failed
 * to forward, or expired before it could be.
 */
sealed class OfflinePaymentEvent {
    abstract val paymentId: String

    data class Stored(override val paymentId: String, val storedAtMs: Long) : OfflinePaymentEvent()

    data class Forwarded(override val paymentId: String, val forwardedAtMs: Long, val paymentUUID: String?) : OfflinePaymentEvent()

    data class ForwardFailure(
        override val paymentId: String,
        val paymentUUID: String?,
        val reason: OfflinePaymentForwardFailure,
    ) : OfflinePaymentEvent()

    data class Expired(override val paymentId: String) : OfflinePaymentEvent()
}

sealed class OfflinePaymentForwardFailure {
    object AuthRequired : OfflinePaymentForwardFailure()
    object NetworkError : OfflinePaymentForwardFailure()
    object NetworkTimeout : OfflinePaymentForwardFailure()
    object PermissionDenied : OfflinePaymentForwardFailure()
    object TooManyRequests : OfflinePaymentForwardFailure()
    object ServerError : OfflinePaymentForwardFailure()
    data class RejectedByBackend(val errorCode: String?) : OfflinePaymentForwardFailure()
    data class Unknown(val reason: String) : OfflinePaymentForwardFailure()
}

/**
 * Why a payment fell back to offline processing.
 */
enum class OfflineFallbackReason {
    NETWORK_ERROR,
    NETWORK_TIMEOUT,
    SERVER_ERROR,
    TOKEN_RETRIEVAL_FAILURE,
    UNLIKELY_TO_SUCCEED_IN_TIME,
}
