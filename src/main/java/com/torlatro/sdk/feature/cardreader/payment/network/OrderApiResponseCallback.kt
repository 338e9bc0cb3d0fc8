/*
 * Turns the NetworkClient outcome of an order request into an OrderApiResult that is passed to the
 * supplied callback lambda. Transport failures arrive in onFailure and become timeout or
 * network-error reasons. HTTP replies arrive in onResponse: a 200 body is parsed into an
 * OrderApiResponse, and every other status maps to a specific failure reason. For 400/422 and 5xx
 * replies, the error body is decoded for a backend error code. Non-2xx failures carry the trace id
 * read from the response headers.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException

internal class OrderApiResponseCallback(
    private val logger: Log,
    private val callback: (OrderApiResult) -> Unit,
) : NetworkClient.Callback {

    /**
     * Never throws. A null or empty body yields UNKNOWN with "Empty error response". Any exception
     * from toOrderApiErrorResponse is logged and becomes UNKNOWN with the raw body in the message,
     * so the 4xx/5xx branches always have an errorCode to read.
     */
    private fun parseErrorResponse(errorBody: String?): ErrorResponse {
        if (errorBody.isNullOrEmpty()) {
            logger.e("[Order] Empty error response $errorBody")
            return ErrorResponse(
                ErrorCode.UNKNOWN.value,
                "Empty error response",
            )
        } else {
            return try {
                errorBody.toOrderApiErrorResponse()
            } catch (e: Exception) {
                logger.e("[Order] Invalid error response $errorBody", e)
                ErrorResponse(
                    ErrorCode.UNKNOWN.value,
                    "Invalid error response $errorBody",
                )
            }
        }
    }

    /**
     * An empty body and a JSONException both surface as IOException, the one type onResponse
     * catches around this call to report ParsingError. Any other exception from toOrderApiResponse
     * reaches the outer catch and becomes InvalidResponse instead.
     */
    private fun parseResponse(responseBody: String?): OrderApiResponse {
        return try {
            if (responseBody.isNullOrEmpty()) {
                throw IOException("Invalid response [${responseBody}]")
            } else {
                responseBody.toOrderApiResponse()
            }
        } catch (e: JSONException) {
            logger.e("[Order] Failed to parse Order API response $responseBody", e)
            // The JSONException is kept as the cause, so the log in onResponse still shows the
            // parse detail.
            throw IOException(e)
        }
    }

    /**
     * A SocketTimeoutException reports NetworkTimeout. Every other IOException, including the host
     * and connection failures listed separately, reports NetworkError. No trace id is attached
     * because there is no response to read it from.
     */
    override fun onFailure(e: IOException) {
        logger.e("[Order] Request failed", e)
        when (e) {
            is SocketTimeoutException -> {
                callback(OrderApiResult.Failed(OrderApiFailureReason.NetworkTimeout))
            }
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException -> {
                // Network connectivity error
                callback(OrderApiResult.Failed(OrderApiFailureReason.NetworkError))
            }
            else -> {
                // General network error
                callback(OrderApiResult.Failed(OrderApiFailureReason.NetworkError))
            }
        }
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            // Read before any status check so every failure branch can attach it. It stays null
            // when the header is absent or has no values.
            val traceId: String? = response.headers().get(HEADER_DATADOG_TRACE_ID)?.firstOrNull()
            logger.d("[Order] App <- Backend, Header datadog-trace-id: $traceId")
            if (response.isSuccessful()) {
                // Only exactly 200 carries a payload. Any other successful status, such as 202,
                // falls to the else branch and is reported as DeferredProcessingInProgress.
                if (response.code == 200) {
                    val responseBody = response.body()
                    logger.d("[Order] App <- Backend [200] $responseBody")
                    // An empty 200 body is rejected here as InvalidResponse, so ParsingError is
                    // reserved for bodies that fail to decode.
                    if (responseBody.isNullOrEmpty()) {
                        logger.d("[Order] response body is empty")
                        callback(OrderApiResult.Failed(OrderApiFailureReason.InvalidResponse))
                        return
                    }
                    try {
                        val orderApiResponse =
                            parseResponse(responseBody)
                        callback(OrderApiResult.Success(orderApiResponse))
                    } catch (e: IOException) {
                        logger.e("[Order] Parse payload failed", e)
                        callback(OrderApiResult.Failed(OrderApiFailureReason.ParsingError))
                    }
                } else {
                    logger.d("[Order] App <- Backend [${response.code}] Payment in process.")
                    callback(OrderApiResult.Failed(OrderApiFailureReason.DeferredProcessingInProgress))
                }
            } else {
                logger.d("[Order] App <- Backend [${response.code}] ${response.errorBody()}")
                // The specific codes all lie outside 500..599, so branch order does not change the
                // result. For example, 422 gives RejectedByBackend with the parsed code, 503 gives
                // ServerError, and 404 falls to the else branch.
                when (response.code) {
                    401 -> {
                        callback(
                            OrderApiResult.Failed(
                                OrderApiFailureReason.AuthRequired,
                                traceId,
                            ),
                        )
                    }
                    403 -> {
                        callback(
                            OrderApiResult.Failed(
                                reason = OrderApiFailureReason.PermissionDenied,
                                traceId = traceId,
                            ),
                        )
                    }
                    429 -> {
                        callback(
                            OrderApiResult.Failed(
                                reason = OrderApiFailureReason.TooManyRequests,
                                traceId = traceId,
                            ),
                        )
                    }
                    409 -> {
                        callback(
                            OrderApiResult.Failed(
                                reason = OrderApiFailureReason.ConflictRequest,
                                traceId = traceId,
                            ),
                        )
                    }
                    499 -> {
                        callback(
                            OrderApiResult.Failed(
                                reason = OrderApiFailureReason.TokenRetrievalFailure,
                                traceId = traceId,
                            ),
                        )
                    }
                    in 500..599 -> {
                        // Because parseErrorResponse never throws, a malformed or empty 5xx body
                        // still produces ServerError, carrying the UNKNOWN code value.
                        val error = parseErrorResponse(response.errorBody())
                        callback(
                            OrderApiResult.Failed(
                                reason =
                                    OrderApiFailureReason.ServerError(
                                        error.errorCode,
                                    ),
                                traceId = traceId,
                            ),
                        )
                    }
                    400, 422 -> {
                        val error = parseErrorResponse(response.errorBody())
                        callback(
                            OrderApiResult.Failed(
                                reason =
                                    OrderApiFailureReason.RejectedByBackend(
                                        error.errorCode,
                                    ),
                                traceId = traceId,
                            ),
                        )
                    }
                    else -> {
                        // The status number is kept as text, so a 404 gives UnsuccessfulResponse
                        // with errorCode "404".
                        callback(
                            OrderApiResult.Failed(
                                reason =
                                    OrderApiFailureReason.UnsuccessfulResponse(
                                        errorCode = response.code.toString(),
                                    ),
                                traceId = traceId,
                            ),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // This catches failures while reading headers or the body, and also exceptions thrown
            // by the callback lambda itself. In that last case the callback is invoked again, this
            // time with InvalidResponse.
            logger.e("[Order] Response processing failed", e)
            callback(OrderApiResult.Failed(OrderApiFailureReason.InvalidResponse))
        }
    }

    /**
     * Matches the backend string exactly against each ErrorCode value, falling back to UNKNOWN
     * rather than null.
     */
    private fun toApiErrorCode(value: String): ErrorCode =
        ErrorCode.entries.find { it.value == value } ?: ErrorCode.UNKNOWN
}
