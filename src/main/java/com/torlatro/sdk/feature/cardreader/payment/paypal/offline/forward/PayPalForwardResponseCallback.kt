/*
 * Adapts a NetworkClient callback for one forward request into a single
 * PayPalForwardPaymentResult. The result is passed to the callback lambda given at construction.
 * Transport exceptions go through onFailure, and HTTP responses go through onResponse, which
 * classifies them by status code. For some codes, onResponse first parses the error body with
 * parseErrorResponse. The authorization request id is fixed per instance, so each request needs
 * its own callback object.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.ErrorCode
import com.torlatro.sdk.feature.cardreader.payment.network.ErrorResponse
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.AuthRequired
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.InvalidResponse
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.NetworkTimeout
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.PermissionDenied
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.RejectedByBackend
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.ServerError
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.TokenRetrievalFailure
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.TooManyRequests
import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason.UnsuccessfulResponse
import com.torlatro.sdk.feature.cardreader.payment.network.toOrderApiErrorResponse
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward.PayPalForwardPaymentResult.Failed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * logPrefix is put in front of every log line this class writes; the default is "[SAF]".
 */
internal class PayPalForwardResponseCallback(
    private val authorizationRequestId: String,
    private val logger: Log,
    private val logPrefix: String = "[SAF]",
    private val callback: (result: PayPalForwardPaymentResult) -> Unit
) : NetworkClient.Callback {

    /**
     * No response exists on this path, so these failures never carry a trace id.
     */
    override fun onFailure(e: IOException) {
        logger.e("$logPrefix Request failed", e)

        // Only SocketTimeoutException is reported as NetworkTimeout. UnknownHostException and
        // every other IOException both become NetworkError.
        when (e) {
            is SocketTimeoutException -> {
                callback(
                    Failed(
                        authorizationRequestId,
                        reason = NetworkTimeout
                    )
                )
            }
            is UnknownHostException -> {
                callback(Failed(authorizationRequestId, reason = NetworkError))
            }
            else -> {
                callback(Failed(authorizationRequestId, reason = NetworkError))
            }
        }
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            // Only the first value of the trace header is kept. If the header is absent, traceId
            // is null.
            val traceId = response.headers()["x-datadog-trace-id"]?.firstOrNull()
            logger.d("$logPrefix App <- Backend, Header datadog-trace-id: $traceId")

            // Not every response the client reports as successful counts as accepted. Only 200 and
            // 202 become Accepted. Any other such code, for example 201, becomes a failure with
            // UnsuccessfulResponse holding the code as text, such as "201".
            if (response.isSuccessful()) {
                when (response.code) {
                    HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_ACCEPTED -> {
                        logger.d(
                            "$logPrefix App <- Backend" +
                                " [${response.code}] Forward request is accepted. Body: ${response.body()}"
                        )
                        callback(PayPalForwardPaymentResult.Accepted(authorizationRequestId, traceId))
                    }
                    else -> {
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = UnsuccessfulResponse(response.code.toString())
                            )
                        )
                    }
                }
            } else {
                logger.d("$logPrefix App <- Backend [${response.code}] ${response.errorBody()}")
                when (response.code) {
                    // Both 400 and 422 are treated as a backend rejection. The error code comes
                    // from the parsed body.
                    HttpURLConnection.HTTP_BAD_REQUEST,
                    422 -> {
                        val errorResponse = parseErrorResponse(response.errorBody())
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = RejectedByBackend(errorCode = errorResponse.errorCode)
                            )
                        )
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = AuthRequired
                            )
                        )
                    }
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = PermissionDenied
                            )
                        )
                    }
                    429 -> {
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = TooManyRequests
                            )
                        )
                    }
                    // Status 499 is mapped to TokenRetrievalFailure. Later mappings treat that
                    // like AuthRequired and do not count it as an attempt.
                    499 -> {
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = TokenRetrievalFailure
                            )
                        )
                    }
                    in HttpURLConnection.HTTP_INTERNAL_ERROR..599 -> {
                        // Every code from 500 to 599 lands here. For example, 503 becomes
                        // ServerError with the error code parsed from its body, or UNKNOWN if the
                        // body is empty or cannot be parsed.
                        val errorResponse = parseErrorResponse(response.errorBody())
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = ServerError(errorCode = errorResponse.errorCode)
                            )
                        )
                    }
                    else -> {
                        // Any other status, for example 404, becomes UnsuccessfulResponse holding
                        // the code as text.
                        callback(
                            Failed(
                                authorizationRequestId,
                                traceId,
                                reason = UnsuccessfulResponse(response.code.toString())
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while reading headers or the body, or while building the result, is
            // reported as InvalidResponse without a trace id.
            logger.e("$logPrefix Response processing failed", e)
            callback(Failed(authorizationRequestId, reason = InvalidResponse))
        }
    }

    /**
     * Never throws from parsing. Malformed error bodies still reach the callback as
     * RejectedByBackend or ServerError with the UNKNOWN code, rather than as InvalidResponse.
     */
    private fun parseErrorResponse(errorBody: String?): ErrorResponse {
        return when {
            // isNullOrEmpty lets the compiler treat errorBody as non-null inside this branch.
            !errorBody.isNullOrEmpty() -> {
                try {
                    errorBody.toOrderApiErrorResponse()
                } catch (unknown: Exception) {
                    logger.e("$logPrefix Invalid error response $errorBody", unknown)
                    // The raw body is embedded in the message so the unparseable content stays
                    // visible.
                    ErrorResponse(ErrorCode.UNKNOWN.value, "Invalid error response $errorBody")
                }
            }
            else -> {
                logger.e("$logPrefix Empty error response $errorBody")
                // Null and empty bodies both end here with the same message.
                ErrorResponse(ErrorCode.UNKNOWN.value, "Empty error response")
            }
        }
    }
}
