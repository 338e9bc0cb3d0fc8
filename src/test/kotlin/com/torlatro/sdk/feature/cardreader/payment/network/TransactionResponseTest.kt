/*
 * Wraps backend payloads in a STATUS/PAYLOAD envelope, parses them with ResponseParser and
 * converts them to approved and declined payloads. It checks the field mapping, the card payment
 * UUID update after signing, and that an approval without an amount is refused with an
 * IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.ResponseParser
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TransactionResponseTest {
    /**
     * Supplies a 200 envelope so each case only needs to write the payload JSON.
     */
    private fun reply(payload: String) = ResponseParser.create().parse("""{"STATUS":200,"PAYLOAD":$payload}""")

    @Test
    fun backendRepliesBecomeApprovedAndDeclinedPayloads() {
        // The reply carries SIGNATURE_OPTIONAL but no field saying a signature is required, so
        // signatureRequired comes out false. REFERENCES becomes a TransactionReference whose id is
        // the apiReference value.
        val approved = reply(
            """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED","EMV_CONVERSATION_RESULT":"TRANSACTION_APPROVED",
            "AMOUNT":1250,"SIGNATURE_OPTIONAL":true,"CARD_PAYMENT_UUID":"card-1","MASKED_PAN":"************4624","CARDHOLDER_VERIFICATION_METHOD":"SIGNATURE",
            "MX_PAYMENT_METHOD":3,"REFERENCES":{"apiReference":"order-7","table":"4"}}"""
        ).toTransactionApprovedPayload()
        // After the signature the backend names the card payment again: only its UUID changes.
        for ((payload, uuid) in listOf(approved to "card-1", approved.updateCardPaymentUUID("card-2") to "card-2")) {
            // The same list is checked for the original and the updated payload, so every field
            // except the UUID must match.
            assertEquals(
                listOf("TRANSACTION_APPROVED", 1250L, false, true, uuid, "************4624", "SIGNATURE", 3, "order-7", "4"),
                with(payload) { listOf(result, amount, signatureRequired, signatureOptional, cardPaymentUUID, maskedPan, cardholderVerificationMethod, mxPaymentMethodCode, reference?.id, reference?.get("table")) },
            )
        }

        val declined = reply("""{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","EMV_CONVERSATION_RESULT":"DECLINED_SCA","TITLE":"#Declined","DESCRIPTION":"#InsertCard"}""")
            .toTransactionDeclinedPayload()
        // The declined reply has no transaction id, so transactionId is null; title and
        // description pass through unchanged, # included.
        assertEquals(listOf("DECLINED_SCA", "#Declined", "#InsertCard", null), listOf(declined.result, declined.title, declined.description, declined.transactionId))

        // An approval without its amount is refused.
        assertThrows(IOException::class.java) { reply("""{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","EMV_CONVERSATION_RESULT":"TRANSACTION_APPROVED"}""").toTransactionApprovedPayload() }
    }
}
