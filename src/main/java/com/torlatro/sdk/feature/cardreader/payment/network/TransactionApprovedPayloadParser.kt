/*
 * Turns an approved-transaction JSON object into a TorlatroTransactionApprovedPayload. Three
 * fields are required and make parse throw IOException when absent: EMV_PROTOCOL_STATE,
 * EMV_CONVERSATION_RESULT and AMOUNT. Each other field is optional and falls back to null, false
 * or zero. Any JSONException raised while reading is rethrown as IOException, so callers catch a
 * single exception type.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TorlatroTransactionApprovedPayload
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugs into Response.Parser, so whatever reads the response decides when parse is called.
 */
class TransactionApprovedPayloadParser : Response.Parser<TorlatroTransactionApprovedPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): TorlatroTransactionApprovedPayload {
        try {
            // A missing REFERENCES object gives an empty reference.
            val references = json.optJSONObject("REFERENCES")
            // Required string fields throw right away, so the checks run in order and the first
            // missing one names the error.
            val emvProtocolState = json.getStringOrNull("EMV_PROTOCOL_STATE") ?:
                throw IOException("EMV_PROTOCOL_STATE field is missed or null")

            // The -1 fallback stands for "absent". optLong also returns the fallback when the
            // value can't be read as a number, so a literal -1 or a non-numeric AMOUNT is rejected
            // the same way as a missing one.
            val amount = json.optLong("AMOUNT", -1).let {
                if (it == -1L) null else it
            }
            if (amount == null) {
                throw IOException("AMOUNT field is missed or null")
            }

            val emvConversationResult = json.getStringOrNull("EMV_CONVERSATION_RESULT") ?:
                throw IOException("EMV_CONVERSATION_RESULT field is missed or null")

            // Missing signature flags read as false, so a response without them asks for no
            // signature.
            val signatureRequired = json.optBoolean("SIGNATURE_REQUIRED", false)
            val signatureOptional = json.optBoolean("SIGNATURE_OPTIONAL", false)
            val signaturePermissive = json.optBoolean("SIGNATURE_PERMISSIVE", false)
            val cardholderName = json.getStringOrNull("CARDHOLDER_NAME")
            val cardLastDigits = json.getStringOrNull("CARD_LAST_DIGITS")
            val applicationIdentifier = json.getStringOrNull("APPLICATION_IDENTIFIER")
            val cardHash = json.getStringOrNull("CARD_HASH")
            val referenceNumber = json.getStringOrNull("REFERENCE_NUMBER")
            val cardType = json.getStringOrNull("CARD_TYPE")
            val tsi = json.getStringOrNull("TSI")
            val cardPaymentEntryMode = json.getStringOrNull("CARD_PAYMENT_ENTRY_MODE")
            val cardholderVerificationMethod = json.getStringOrNull("CARDHOLDER_VERIFICATION_METHOD")
            val tvr = json.getStringOrNull("TVR")
            val cardIssuingBank = json.getStringOrNull("CARD_ISSUING_BANK")
            val maskedPan = json.getStringOrNull("MASKED_PAN")
            val applicationName = json.getStringOrNull("APPLICATION_NAME")
            val authorizationCode = json.getStringOrNull("AUTHORIZATION_CODE")
            val cardPaymentUuid = json.getStringOrNull("CARD_PAYMENT_UUID")
            val lastReceiptEmail = json.getStringOrNull("LAST_RECEIPT_EMAIL")
            val lastReceiptPhoneNumber = json.getStringOrNull("LAST_RECEIPT_PHONE_NUMBER")
            val lastReceiptCountryCode = json.getStringOrNull("LAST_RECEIPT_COUNTRY_CODE")
            // A missing INSTALLMENT_AMOUNT or NR_OF_INSTALLMENTS becomes 0 rather than null, so
            // the payload can't tell "absent" apart from zero.
            val installmentAmount = json.optLong("INSTALLMENT_AMOUNT", 0)
            val numberOfInstallments = json.optInt("NR_OF_INSTALLMENTS", 0)
            val mxFiid = json.getStringOrNull("MX_FIID")
            val mxCardType = json.getStringOrNull("MX_CARD_TYPE")
            // Uses the same -1 sentinel as AMOUNT but turns it into null, not an error: a missing
            // key, a non-numeric value or a real -1 all give null.
            val mxPaymentMethod = json.optInt("MX_PAYMENT_METHOD", -1).let {
                if (it == -1) null else it
            }

            // Arguments are positional and must follow the TorlatroTransactionApprovedPayload
            // constructor order. Many neighbours share a type, so a swap would still compile.
            return TorlatroTransactionApprovedPayload(
                emvProtocolState,
                emvConversationResult,
                amount,
                signatureRequired,
                signatureOptional,
                signaturePermissive,
                cardholderName,
                cardLastDigits,
                applicationIdentifier,
                cardHash,
                referenceNumber,
                cardType,
                tsi,
                cardPaymentEntryMode,
                cardholderVerificationMethod,
                tvr,
                cardIssuingBank,
                maskedPan,
                applicationName,
                authorizationCode,
                cardPaymentUuid,
                lastReceiptEmail,
                lastReceiptPhoneNumber,
                lastReceiptCountryCode,
                installmentAmount,
                numberOfInstallments,
                mxFiid,
                mxCardType,
                mxPaymentMethod,
                TransactionReference.fromJSON(references ?: JSONObject())
            )
        } catch (e: JSONException) {
            // Keeps the JSONException as the cause, so the failing key stays visible in the stack
            // trace.
            throw IOException("Syntax error", e)
        }
    }
}
