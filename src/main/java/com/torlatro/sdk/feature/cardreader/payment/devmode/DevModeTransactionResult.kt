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
        // The reported amount includes the tip, so amount 1000 with gratuityAmount 150 gives
        // paymentAmount 1150.
        val amount = amount + (gratuityAmount ?: 0)
        // putOpt skips null values, so apiReference is added only when reference is non-null, and
        // gratuityAmount only when a tip was given.
        val transactionReference = JSONObject().apply {
            putOpt("apiReference", reference)
            gratuityAmount?.let { putOpt("gratuityAmount", gratuityAmount) }
        }.let(TransactionReference::fromJSON)

         // Every field except the amount and the reference is fixed, so every mock approval
         // reports the same card and uuid.
         val payload = TorlatroTransactionApprovedPayload(
             transactionType = "state",
             transactionResult = "result",
             paymentAmount = amount,
             wasSuccessful = true,
             aid = "A0000000031010",
             tsi = "01086BED527FDA321CC8718F44839CD909378B4C",
             authCode = "G5363OXS4K",
             cardType = "VISA",
             offlineApprovalNumber = null,
             entryType = "CONTACTLESS_EMV",
             offlineTime = "None",
             tvr = "0000000000",
             serialNumber = null,
             pan = "************0119",
             aidDesc = "Visa Credit",
             vId = "123456",
             uuid = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
             reversalReason = 0,
             transactionSequenceNumber = 0,
             tipAmount = null,
             pinSignatureType = null,
             terminalVerificationResult = null,
             transactionReference = transactionReference
         )

        return payload.toResult()
    }

    /**
     * The Context is used only by DevModeTranslations for string lookups.
     */
    fun mockTransactionFailureReasonReaderDisconnected(context: Context) =
        TransactionFailureReason.ReaderDisconnected(DevModeTranslations(context))

    fun mockTransactionFailureReasonCancelledByCustomer(context: Context) =
        TransactionFailureReason.CanceledByUser(DevModeTranslations(context))
}
