/*
 * Models the ways an order API call can fail and turns each into a transaction failure for
 * callers. Fixed failures are singletons, while RejectedByBackend, UnsuccessfulResponse and
 * ServerError carry the backend error code. A caller can first ask suggestsBEConnectivityIssue
 * whether the failure points at backend reachability. It can then map the failure with
 * toOnlineTransactionFailureReason, passing translations, an optional trace id and a logger.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

sealed class OrderApiFailureReason {

    object NetworkError : OrderApiFailureReason()
    object NetworkTimeout : OrderApiFailureReason()
    object UnlikelyToSucceedInTime : OrderApiFailureReason()
    object DeferredProcessingInProgress : OrderApiFailureReason()
    object AuthRequired : OrderApiFailureReason()
    object PermissionDenied : OrderApiFailureReason()
    object TooManyRequests : OrderApiFailureReason()
    object ConflictRequest : OrderApiFailureReason()
    object TokenRetrievalFailure : OrderApiFailureReason()
    object InvalidResponse : OrderApiFailureReason()
    object ParsingError : OrderApiFailureReason()
    data class RejectedByBackend(val errorCode: String) : OrderApiFailureReason()

    /**
     * Internal, so only this module can build it; maps to TransactionFailureReason.ServerError
     * with its errorCode and the trace id.
     */
    internal data class UnsuccessfulResponse(
        val errorCode: String
    ) : OrderApiFailureReason()

    /**
     * Maps to UncertainPayment, as NetworkTimeout does, so its errorCode never reaches the
     * transaction failure, though toString includes it.
     */
    data class ServerError(
        val errorCode: String,
    ) : OrderApiFailureReason()

    /**
     * Returns true only for token, timeout, rate-limit, network and server failures; for example,
     * ServerError("E1") gives true while UnsuccessfulResponse("E1") gives false.
     */
    internal fun suggestsBEConnectivityIssue(): Boolean {
        return when (this) {
            is TokenRetrievalFailure,
            is NetworkTimeout,
            is TooManyRequests,
            is NetworkError,
            is ServerError -> true
            else -> false
        }
    }

    internal fun toOnlineTransactionFailureReason(
        translations: Translations,
        traceId: String?,
        logger: Log,
    ) : TransactionFailureReason {
        // This when has no else branch, so adding a subtype stops compilation until it is mapped
        // here. The permission, rate-limit, conflict, rejection and UnsuccessfulResponse cases
        // also pass traceId.
        return when(this) {
            is OrderApiFailureReason.NetworkError -> TransactionFailureReason.NetworkError(translations)
            is OrderApiFailureReason.NetworkTimeout -> TransactionFailureReason.UncertainPayment(translations)
            is OrderApiFailureReason.AuthRequired,
            is OrderApiFailureReason.TokenRetrievalFailure -> TransactionFailureReason.AuthRequired(translations)
            is OrderApiFailureReason.PermissionDenied -> TransactionFailureReason.PermissionDenied(translations, traceId)
            is OrderApiFailureReason.TooManyRequests -> TransactionFailureReason.TooManyRequests(translations, traceId)
            is OrderApiFailureReason.ConflictRequest -> TransactionFailureReason.ConflictRequest(translations, traceId)
            is OrderApiFailureReason.RejectedByBackend -> TransactionFailureReason.RejectedByBackend(errorCode, traceId)

            is OrderApiFailureReason.ServerError -> TransactionFailureReason.UncertainPayment(translations)

            is OrderApiFailureReason.UnsuccessfulResponse -> TransactionFailureReason.ServerError(errorCode,traceId)

            is OrderApiFailureReason.InvalidResponse,
            is OrderApiFailureReason.ParsingError,
            is OrderApiFailureReason.DeferredProcessingInProgress,
            is OrderApiFailureReason.UnlikelyToSucceedInTime -> {
                // These four cases are not expected here; $this uses the toString below, and the
                // result falls back to BackendError with the unknown code.
                logger.e("Unexpected OrderApiFailureReason when mapping online tx failure: $this")
                TransactionFailureReason.BackendError(translations, ErrorCode.UNKNOWN.value)
            }
        }
    }

    override fun toString(): String {
        // Also exhaustive; UnsuccessfulResponse prints without its errorCode, so log lines for it
        // carry only the name.
        return when(this) {
            is NetworkError -> "NetworkError"
            is NetworkTimeout -> "NetworkTimeout"
            is UnlikelyToSucceedInTime -> "UnlikelyToSucceedInTime"
            is DeferredProcessingInProgress -> "DeferredProcessingInProgress"
            is AuthRequired -> "AuthRequired"
            is PermissionDenied -> "PermissionDenied"
            is TooManyRequests -> "TooManyRequests"
            is ConflictRequest -> "ConflictRequest"
            is TokenRetrievalFailure -> "TokenRetrievalFailure"
            is InvalidResponse -> "InvalidResponse"
            is ParsingError -> "ParsingError"
            is RejectedByBackend -> "RejectedByBackend(errorCode=$errorCode)"
            is UnsuccessfulResponse -> "UnsuccessfulResponse"
            is ServerError -> "ServerError(errorCode=$errorCode)"
        }
    }
}
