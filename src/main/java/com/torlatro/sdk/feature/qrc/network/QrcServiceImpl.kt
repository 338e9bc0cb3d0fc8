/*
 * Builds the two activation calls on one NetworkClient. Each call turns its arguments into a JSON
 * body, posts it, and maps the reply's status string to its result type. The shared post helper
 * reads the success body, or the error body for an HTTP error, so an error reply's status is still
 * mapped. A transport failure is logged and passed on. Any exception while reading or mapping the
 * reply also becomes a Failure, so the callback gets a Result in every case.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import java.io.IOException
import org.json.JSONObject

/**
 * POST qrc/{wallet}/activation {latitude, longitude} answers {"status", "ack"}; POST
 * qrc/{wallet}/activation/status {ack} answers {"status"}. A reply without a known status is
 * a backend error; one without any status fails the call.
 */
internal class QrcServiceImpl(type: QrcPaymentType, private val client: NetworkClient, private val log: Log) : QrcService {

    /**
     * For example, Venmo gives qrc/venmo/activation, and the status call appends /status.
     */
    private val path = "qrc/${type.path}/activation"

    override fun activateOrganization(coordinates: QrcCoordinates, callback: (Result<QrcActivateOrganizationResult, Throwable>) -> Unit) {
        val body = JSONObject().put("latitude", coordinates.latitude).put("longitude", coordinates.longitude)
        // An ACTIVATING reply without an ack makes getString throw, so the call ends as a Failure
        // rather than Activating.
        post(path, body, callback) { status, reply ->
            when (status) {
                "ACTIVATING" -> QrcActivateOrganizationResult.Activating(reply.getString("ack"))
                "FEATURE_NOT_ENABLED" -> QrcActivateOrganizationResult.FeatureNotEnabled
                "INVALID_INPUT_FORMAT" -> QrcActivateOrganizationResult.InvalidInputFormat
                "SELLER_DATA_ERROR" -> QrcActivateOrganizationResult.SellerDataError
                else -> QrcActivateOrganizationResult.BackendError
            }
        }
    }

    override fun checkActivation(ack: String, callback: (Result<QrcCheckActivationResult, Throwable>) -> Unit) {
        // Only the status decides; other fields of the reply are ignored.
        post("$path/status", JSONObject().put("ack", ack), callback) { status, _ ->
            when (status) {
                "ACTIVATED" -> QrcCheckActivationResult.Activated
                "RETRY" -> QrcCheckActivationResult.Retry
                "FEATURE_NOT_ENABLED" -> QrcCheckActivationResult.FeatureNotEnabled
                "NOT_FOUND" -> QrcCheckActivationResult.NotFound
                "SELLER_DATA_ERROR" -> QrcCheckActivationResult.SellerDataError
                else -> QrcCheckActivationResult.BackendError
            }
        }
    }

    private fun <T> post(path: String, body: JSONObject, callback: (Result<T, Throwable>) -> Unit, parse: (String, JSONObject) -> T) {
        client.request(path, body.toString(), object : NetworkClient.Callback {
            // The log names the path, which tells activation and status calls apart.
            override fun onFailure(e: IOException) {
                log.w("QRC call $path failed", e)
                callback(Failure(e))
            }

            override fun onResponse(response: NetworkClient.Response) {
                val result = runCatching {
                    // An absent body becomes an IOException naming the HTTP code, such as "HTTP
                    // 502". Text that is not JSON throws from JSONObject. Both end as a Failure
                    // below.
                    val reply = JSONObject((if (response.isSuccessful()) response.body() else response.errorBody()) ?: throw IOException("HTTP ${response.code}"))
                    parse(reply.getString("status"), reply)
                }
                // Exceptions from parse land here too, as a Failure.
                callback(result.fold({ Success(it) }, { Failure(it) }))
            }
        })
    }
}
