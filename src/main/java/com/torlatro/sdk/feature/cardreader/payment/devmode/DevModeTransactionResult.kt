/*
 * Produces canned dev-mode transaction outcomes: an approved result and two failure reasons. The
 * approved path puts the caller's reference, plus an optional gratuity, into a JSON object and
 * turns it into a TransactionReference. It then fills an approved payload with fixed card data and
 * the combined amount, and converts that payload into the result. The failure reasons each wrap a
 * new DevModeTranslations over the caller's context.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TorlatroTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.toResult
import org.json.JSONObject

internal class DevModeTransactionResult() {
    fun mockSuccessTransactionResult(reference: String, amount: Long, gratuityAmount: Long? = null): Transaction.TransactionResultPayload {
        // Shadows the parameter with the total charged. For example, amount 1000 with
        // gratuityAmount 150 gives 1150, and a null gratuity adds 0.
        val amount = amount + (gratuityAmount ?: 0)
        val transactionReference = JSONObject().apply {
            putOpt("apiReference", reference)
            // The gratuityAmount key is present only when a gratuity was given. Without one, the
            // JSON holds apiReference alone.
            gratuityAmount?.let { putOpt("gratuityAmount", gratuityAmount) }
        }.let(TransactionReference::fromJSON)

         // Every field except amount and reference is fixed. Each mocked approval therefore
         // reports the same card, the same authorization code and the same card payment uuid.
         val payload = TorlatroTransactionApprovedPayload(
             state = "state",
             result = "result",
             amount = amount,
             signatureRequired = false,
             signatureOptional = false,
             signaturePermissive = false,
             cardHolderName = null,
             cardLastDigits = "0119",
             applicationIdentifier = "A0000000031010",
             cardHash = null,
             referenceNumber = null,
             cardType = "VISA",
             tsi = "01086BED527FDA321CC8718F44839CD909378B4C",
             cardPaymentEntryMode = "CONTACTLESS_EMV",
             cardholderVerificationMethod = null,
             tvr = "0000000000",
             cardIssuingBank = null,
             maskedPan = "************0119",
             applicationName = "Visa Credit",
             authorizationCode = "G5363OXS4K",
             cardPaymentUUID = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
             suggestionEmail = null,
             suggestionPhone = null,
             suggestionPhoneCountryCode = null,
             installmentAmount = 0L,
             nrOfInstallments = 0,
             mxFiid = null,
             mxCardType = null,
             mxPaymentMethodCode = null,
             reference = transactionReference
         )

        return payload.toResult()
    }

    /**
     * Each call creates a new failure reason with its own translations object and shares no state.
     */
    fun mockTransactionFailureReasonReaderDisconnected(context: Context) =
        TransactionFailureReason.ReaderDisconnected(DevModeTranslations(context))

    fun mockTransactionFailureReasonCancelledByCustomer(context: Context) =
        TransactionFailureReason.CanceledByUser(DevModeTranslations(context))
}
