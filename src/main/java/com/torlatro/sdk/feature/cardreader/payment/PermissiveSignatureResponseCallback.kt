/*
 * Handles the backend reply to a signature request for the transaction identified by id. A
 * successful reply with a payload makes the reader approve the transaction using basePayload.
 * Other outcomes report a failure reason through failedCommand with the same id. An IOException,
 * whether the request fails or reading the reply fails, maps to NetworkError. Backend rejections
 * map to BackendError with no error detail.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.toSignaturePayload
import com.torlatro.sdk.feature.cardreader.payment.network.updateCardPaymentUUID
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException
import java.util.UUID

internal class PermissiveSignatureResponseCallback(
    private val id: UUID,
    private val logger: Log,
    private val reader: Reader,
    private val responseParser: ResponseParser,
    private val translations: Translations,
    private val basePayload: TransactionApprovedPayload,
    private val failedCommand: (UUID, TransactionFailureReason) -> Unit
) : NetworkClient.Callback {

    override fun onFailure(e: IOException) {
        logger.e("Request failed", e)
        failedCommand(id, TransactionFailureReason.NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            if (response.isSuccessful()) {
                val body = response.body()
                logger.d("App <- Backend $body")
                // A null or empty body fails before parsing, so the parser is never given an empty
                // string.
                if (body == null || body.isEmpty()) {
                    failedCommand(id, TransactionFailureReason.EmptyResponse(translations))
                } else {
                    val json = responseParser.parse(body)
                    // json.status is the status inside the parsed body, separate from the HTTP
                    // code checked above, so an HTTP 200 reply whose body says 503 still fails
                    // here.
                    if (json.status == 200) {
                        if (json.hasPayload) {
                            val payload = json.toSignaturePayload()
                            // When basePayload is a TorlatroTransactionApprovedPayload, its card
                            // payment UUID is replaced with the one from the response. Other
                            // payload types are sent unchanged.
                            reader.command(
                                TransactionReaderCommands.Approved(
                                    id, (basePayload as? TorlatroTransactionApprovedPayload)
                                        ?.updateCardPaymentUUID(payload.cardPaymentUUID)
                                        ?: basePayload
                                )
                            )
                        } else {
                            failedCommand(id, TransactionFailureReason.EmptyPayload(translations))
                        }
                    } else {
                        failedCommand(
                            id,
                            TransactionFailureReason.BackendError(
                                translations,
                                null
                            )
                        )
                        // For a body status from 500 to 599, the failure is reported first and
                        // then invalidateUrl is called on the response; other non-200 statuses
                        // leave the URL alone.
                        if (json.status in 500..599) {
                            response.invalidateUrl()
                        }
                    }
                }
            } else {
                logger.d("App <- Backend http code: ${response.code}")
                failedCommand(
                    id,
                    TransactionFailureReason.BackendError(translations, null)
                )
            }
        } catch (e: IOException) {
            // Only IOException is caught here, and such an error while reading or parsing the body
            // is reported as NetworkError, the same as a transport failure.
            logger.e("Response processing failed", e)
            failedCommand(id, TransactionFailureReason.NetworkError(translations))
        }
    }
}
